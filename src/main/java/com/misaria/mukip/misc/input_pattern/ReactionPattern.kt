/*
 * Validates a reaction string. It is split on Reaction.reactionSplitter into two or three stages,
 * each stage is split again on Reaction.splitter, and every trimmed part must match
 * Reaction.speciesPattern.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.components.reaction.Reaction
import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement

class ReactionPattern(name: String, nullable: Boolean, defaultValue: String?) :
    StringPattern(name, nullable, defaultValue) {

    override fun getValue(j: JsonElement?, keyName: String?): String? {
        // A missing element on a nullable pattern returns null here, not defaultValue, before
        // StringPattern is consulted.
        if (nullable && j == null) return null
        val r = super.getValue(j, keyName)
            ?: throw PatternException("is not nullable.")
        r.split(Reaction.reactionSplitter).let {
            // One splitter gives two stages and two give three; any other count is rejected.
            if (it.size !in 2..3)
                throw PatternException("is an invalid reaction. A valid one should contain an initial state, transition state (optional) and final state, separated with \"<->\" or \"._\".")
            else{
                // Problems from all parts are gathered, so one exception lists every invalid
                // species, joined by semicolons after the reaction text.
                val errorInfo = ArrayList<String>()
                it.forEach {
                    Reaction.splitter.split(it).map { it.trim() }.forEach {
                        if(!Reaction.speciesPattern.matcher(it).matches())
                            errorInfo.add("$it is not a valid species.")
                    }
                }
                if(errorInfo.isNotEmpty())
                    throw PatternException(errorInfo.joinToString(separator = ";", prefix = "$r: "))
            }
        }
        return r
    }
}
