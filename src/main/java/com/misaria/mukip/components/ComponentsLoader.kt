package com.misaria.mukip.components

import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.exception.MKMSetupException
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import java.lang.reflect.InvocationTargetException

/**
 * Registry of component classes by base type. A loader fills it in registerModule; the loaders run
 * once, on the first query of the companion.
 */
abstract class ComponentsLoader {
    abstract fun registerModule()

    protected fun registerClass(clazz: Class<*>) {
        // Components registered before their base are added to it as well.
        bases.getOrPut(clazz) { Components(clazz).also { c -> components.forEach(c::add) } }
    }

    /**
     * Added to every base already present; registerClass covers bases that come later.
     */
    protected fun registerComponent(clazz: Class<*>) {
        components.add(clazz)
        bases.values.forEach { it.add(clazz) }
    }

    companion object {
        /**
         * Insertion order decides which class first matches a name in getClass.
         */
        private val bases = LinkedHashMap<Class<*>, Components<*>>()
        private val components = LinkedHashSet<Class<*>>()

        /**
         * Loaders run on the first access only. getClass reads registry before components, so the
         * loaders have run by then.
         */
        private val registry: Map<Class<*>, Components<*>> by lazy {
            listOf(BuiltInComponentsLoader).forEach { it.registerModule() }
            bases
        }

        /** A base type, or else a component, by simple or full name. */
        fun getClass(name: String): Class<*>? =
            registry.keys.firstOrNull { it.simpleName == name || it.name == name }
                ?: components.firstOrNull { it.simpleName == name || it.name == name }

        /** A component of [base] by full name. */
        fun <T> getClass(base: Class<T>, name: String): Class<out T>? =
            getComponentList(base).firstOrNull { it.name == name }

        @Suppress("UNCHECKED_CAST")
        fun <T> getComponentList(base: Class<T>): List<Class<T>> =
            (registry[base] as Components<T>?)?.getList() ?: emptyList()

        /**
         * A simple name match wins over a full name match.
         */
        fun <T> getComponent(list: List<Class<T>>, name: String): Class<T>? =
            list.firstOrNull { it.simpleName == name } ?: list.firstOrNull { it.name == name }

        fun <T> getInstance(clazz: Class<T>, model: ReactionModel, uc: UninitializedClass<T>): T =
            construct(clazz, model, uc)

        fun <T> getInstance(clazz: Class<T>, uc: UninitializedClass<T>): T = construct(clazz, uc)

        fun <T> getInstance(clazz: Class<T>): T = construct(clazz)

        /**
         * Calls the public constructor whose parameters accept [args]; the first parameter is
         * ReactionModel in some components and KineticModel in others. A failure inside the
         * constructor is rethrown with the InvocationTargetException as its cause.
         */
        private fun <T> construct(clazz: Class<T>, vararg args: Any): T {
            // The first constructor whose parameters accept the arguments by isInstance; primitive
            // parameter types never match.
            val c = clazz.constructors.firstOrNull { c ->
                c.parameterCount == args.size && c.parameterTypes.zip(args).all { (p, a) -> p.isInstance(a) }
            } ?: throw NoSuchMethodException("${clazz.name}(${args.joinToString { it.javaClass.simpleName }})")
            try {
                return clazz.cast(c.newInstance(*args))
            } catch (e: InvocationTargetException) {
                val t = e.targetException
                // A setup error keeps its type; any other failure is wrapped with the class's
                // simple name.
                throw if (t is MKMSetupException) MKMSetupException(t.type, t.message ?: "", e)
                else Exception("${clazz.simpleName}: ${t.message}", e)
            }
        }
    }
}
