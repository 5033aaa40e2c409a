package com.misaria.mukip.components.modifier.iterator_modifier

import com.misaria.mukip.algebra.big_algebra.BDErrorQueue
import com.misaria.mukip.algebra.big_algebra.BDVector

import java.math.BigDecimal

/**
 * Basic IteratorModifier, your modifier class should extend it.
 * By default onIteration does nothing and returns null.
 *
 */
abstract class IteratorModifier(){
    /**
     * Returning null leaves the iteration unchanged; subclasses override it to return a
     * replacement value.
     */
    open fun onIteration(
        vars: MutableMap<String, BigDecimal>,
        x: BDVector,
        error: BigDecimal,
        oldError: BDErrorQueue,
    ): BigDecimal? = null
}
