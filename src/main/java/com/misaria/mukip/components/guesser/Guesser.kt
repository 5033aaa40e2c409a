package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo

/**
 * Offers initial vectors for solving a point from scratch.
 */
abstract class Guesser(val model: ReactionModel, par: UninitializedClass<*>) {

    /**
     * Calls action with each candidate in turn, stopping at the first one it accepts; returns
     * whether any was accepted. The tag describes the candidate for logging.
     */
    abstract fun forEachInitialGuess(point: PointInfo, action: (tag: String, guess: BDVector) -> Boolean): Boolean

    companion object : ComponentInstance<Guesser>(Guesser::class.java) {
        override val values: List<InputPattern<*>> = emptyList()

        /**
         * Tries the guessers in order until solve succeeds on a guess and leaves p valid. Only
         * exceptions count as failures; task cancellations (throwables) pass through.
         */
        fun tryInitialGuesses(guessers: List<Guesser>, p: PointInfo, solve: (BDVector) -> Unit): Boolean {
            // Solves run on several threads; the name tells their log lines apart.
            val thread = Thread.currentThread().name
            // any stops at the first guesser that accepts a guess, and forEachInitialGuess stops
            // at the first accepted guess.
            return guessers.any { g ->
                g.forEachInitialGuess(p) { tag, guess ->
                    logger?.fine("[#$thread] Trying $tag.")
                    try {
                        solve(guess)
                        // Returning without an exception is not enough: the solved point must also
                        // be valid.
                        g.model.solver.validPointValue(p)
                    } catch (e: Exception) {
                        logger?.fine("[#$thread] Guess $tag failed: ${e.message}")
                        // A failed guess is declined, and the next candidate is tried.
                        false
                    }
                }
            }
        }
    }
}
