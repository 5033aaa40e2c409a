/*
 * Turns a JSON value into an UninitializedClass of one registered component class under a base
 * type, and answers editor completion and class-path queries about that JSON. The value is either
 * a bare class-name string or an object whose "class" field names the class; names are resolved
 * against the list ComponentsLoader returns for the base type. The resolved class's companion,
 * cast to ComponentInstance, both builds the result through genClass and supplies the field
 * patterns. Completion and class-path lookups split dotted key paths at the first dot and hand the
 * rest to the matching field pattern.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.components.ComponentsLoader
import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlin.reflect.full.companionObjectInstance
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * An unknown class name throws in getValue, but completion, class-path and sub-pattern lookups
 * quietly fall back to defaultClass instead.
 */
class ComponentInputPattern<T : Any>(
    name: String, nullable: Boolean, defaultValue: UninitializedClass<T>?, val type: Class<T>, private val defaultClass: Class<out T>? = null
) : InputPattern<UninitializedClass<T>?>(name, nullable, defaultValue) {
    /**
     * The order of this list sets the order of both simplifiedClassList and the suggested class
     * names.
     */
    private val classList = ComponentsLoader.getComponentList(type)
    // Simple names, falling back to the full name when two components share a simple name
    private val simplifiedClassList = classList.map { if (classList.any { b -> b != it && b.simpleName == it.simpleName }) it.name else it.simpleName }

    /**
     * Returns null when no registered component matches, so each caller chooses between throwing
     * and falling back.
     */
    private fun getClass(cn: String): Class<T>? = ComponentsLoader.getComponent(classList, cn)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(j: JsonElement?, keyName: String?): UninitializedClass<T>? {
        // When nullable, a missing value gives the default.
        if (nullable && j == null) return defaultValue
        // A bare string is tried as a class name first, and its failure, such as an unknown name, is
        // reported; any other JsonPrimitive falls through to the object check below and reports
        // "should be a json object or a string."
        if (j is JsonPrimitive) try {
            val c = j.content
            val t = getClass(c) ?: throw PatternException(
                "Class $c is not a registered ${type.simpleName}. Please choose from $simplifiedClassList"
            )
            // The name is wrapped as {"class": name} so genClass receives the same shape as the
            // object form, with every other field left unset.
            return (t.kotlin.companionObjectInstance as ComponentInstance<T>).genClass(JsonObject(mapOf("class" to j)), keyName)
        } catch (e: Exception) {
            // Numbers, booleans and JSON null swallow their error here and end at the object check
            // below.
            if (j.isString) throw e
        }
        if (j !is JsonObject) throw PatternException("should be a json object or a string.")
        val c = j["class"]
        if (c == null && defaultClass == null) throw PatternException("should contain \"type\" field.")
        if (c != null && c !is JsonPrimitive) throw PatternException("\"type\" should be a string.")
        // contentOrNull yields null for a JSON null, so {"class": null} takes the defaultClass
        // route just like a missing field.
        val cn = (c as JsonPrimitive?)?.contentOrNull
        val t = if (cn == null) defaultClass ?: throw PatternException("should contain \"type\" field.") else getClass(cn)
            ?: throw PatternException("Class $c is not a registered ${type.simpleName}. Please choose from $simplifiedClassList")
        return (t.kotlin.companionObjectInstance as ComponentInstance<T>).genClass(j, keyName)
    }

    fun getSubPattern(clazz: String, key: String): InputPattern<*>? {
        // Null only when the name is unknown and there is no defaultClass.
        val c = getClass(clazz) ?: defaultClass ?: return null
        return (c.kotlin.companionObjectInstance as ComponentInstance<T>).values.firstOrNull { it.name == key }
    }

    /**
     * Without a defaultClass, the base type's own companion supplies the patterns.
     */
    fun getDefaultPatterns() = ((defaultClass ?: type).kotlin.companionObjectInstance as ComponentInstance<T>).values

    fun getPatterns(clazz: String?): List<InputPattern<*>> {
        if (clazz == null) return getDefaultPatterns()
        val c = getClass(clazz) ?: return getDefaultPatterns()
        return (c.kotlin.companionObjectInstance as ComponentInstance<T>).values
    }

    /**
     * A key path ending in "$k" asks for key names, and any other path asks for values. For
     * example, "size$k" lists "class" and the unused field names, while "a.b" forwards "b" and
     * j["a"] to the pattern named "a".
     */
    override fun getCompletion(keyPath: String, j: JsonElement?): JsonArray? {
        if (j is JsonObject) {
            if (keyPath == "class") return getClassArray()
            val clazz = j["class"]?.jsonPrimitive?.contentOrNull
            val t = if (clazz != null) (getClass(clazz) ?: defaultClass) else defaultClass
            if (t == null) {
                // With no resolvable class, only a top-level key request gets an answer, and
                // "class" is its only suggestion.
                if (keyPath.contains('.') || !keyPath.endsWith("\$k")) return null
                return buildJsonArray {
                    add(buildJsonObject {
                        put("label", "class")
                        put("insertText", "class")
                        put("kind", 5)
                    })
                }
            }
            val patterns = (t.kotlin.companionObjectInstance as ComponentInstance<T>).values
            if (keyPath.contains('.')) {
                val (key, path) = keyPath.split('.', limit = 2)
                return patterns.firstOrNull { it.name == key }?.getCompletion(path, j[key])
            } else if (keyPath.endsWith("\$k")) {
                return buildJsonArray {
                    // Keys already present are skipped, and the detail shows the class used when
                    // "class" is left out.
                    if (!j.containsKey("class")) add(buildJsonObject {
                        put("label", buildJsonObject {
                            put("label", "class")
                            if (defaultClass != null) put("detail", " (=${defaultClass.simpleName})")
                        })
                        put("insertText", "class")
                        put("kind", 5)
                    })
                    for (pattern in patterns) {
                        if (j.containsKey(pattern.name)) continue
                        add(buildJsonObject {
                            put("label", buildJsonObject {
                                put("label", pattern.name)
                                // Only nullable patterns show a default, since only they can be
                                // omitted.
                                if (pattern.nullable) put("detail", " (=${pattern.defaultAsString()})")
                            })
                            put("insertText", pattern.name)
                            put("kind", 5)
                        })
                    }
                }
            } else return patterns.firstOrNull { it.name == keyPath }?.getCompletion("", j[keyPath])
        } else {
            // For a string value, only the empty path, meaning the value itself, gets class-name
            // suggestions.
            if (keyPath.isEmpty()) return getClassArray()
        }
        return null
    }

    /**
     * Maps a key path to a string prefixed by the class that declares the field. For example, with
     * class Foo whose "size" field is declared in base type Base's patterns, "size" yields
     * "Base.size".
     */
    override fun getClassPath(keyPath: String, j: JsonElement?): Pair<Boolean, String>? {
        if (j is JsonObject) {
            if (keyPath == "class") {
                val clazz = j["class"]?.jsonPrimitive?.contentOrNull
                // Unlike the lookups below, this path always resolves, falling back to the base
                // type.
                val t = clazz?.let { getClass(it) } ?: defaultClass ?: type
                return true to "${t.simpleName}.class"
            } else if (keyPath == "class\$k") return true to "${type.simpleName}.class\$k"
            val clazz = j["class"]?.jsonPrimitive?.contentOrNull
            val t = if (clazz != null) (getClass(clazz) ?: defaultClass) else defaultClass
            if (t == null) {
                if (keyPath.contains('.') || !keyPath.endsWith("\$k")) return null
                return true to "${type.simpleName}.$keyPath"
            }
            if (keyPath.contains('.')) {
                val (key, path) = keyPath.split('.', limit = 2)
                val (hasComponent, res) = (t.kotlin.companionObjectInstance as ComponentInstance<T>).values.firstOrNull { it.name == key }?.getClassPath(
                    path, j[key]
                ) ?: return null
                // A child result that is already anchored to a component is passed through
                // unchanged; otherwise it is prefixed as "Owner.key.rest".
                if (hasComponent) return true to res
                val c = getSuper(t, key) ?: return null
                return true to "${c.simpleName}.$key.$res"
            } else if (keyPath.endsWith("\$k")) {
                // dropLast(2) strips "$k" to get the field name.
                val c: Class<*> = getSuper(t, keyPath.dropLast(2)) ?: return null
                return true to "${c.simpleName}.$keyPath"
            }
            val c: Class<*> = getSuper(t, keyPath) ?: return null
            return true to "${c.simpleName}.$keyPath"
        } else return null
    }

    private fun getClassArray() = buildJsonArray {
        for (clazz in simplifiedClassList) add(buildJsonObject {
            put("label", clazz)
            put("kind", 5)
        })
    }

    // Walks up from c to the component base type and returns the outermost class whose patterns declare the field
    private fun getSuper(c: Class<*>, field: String): Class<*>? {
        val classes = mutableListOf(c)
        var clazz = c
        // Climbs the superclass chain until it reaches type, so c must be type or one of its
        // subclasses, and every class on the chain needs a ComponentInstance companion for the
        // search below.
        while (clazz != type) {
            clazz = clazz.superclass
            classes.add(clazz)
        }
        return classes.lastOrNull { c -> (c.kotlin.companionObjectInstance as ComponentInstance<*>).values.any { it.name == field } }
    }
}
