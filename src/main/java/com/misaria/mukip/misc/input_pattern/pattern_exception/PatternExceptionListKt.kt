package com.misaria.mukip.misc.input_pattern.pattern_exception

// Runs action1 and collects any pattern exceptions it throws into errors, passing each to action2.
inline fun propagate(errors: MutableList<PatternException>, action1: () -> Unit, action2: (PatternException) -> Unit) {
    try {
        action1()
    } catch (e: PatternException) {
        action2(e)
        // action2 runs before the error is recorded, so it can still change its path first.
        errors.add(e)
    } catch (el: PatternExceptionList) {
        el.exceptions.forEach(action2)
        errors.addAll(el.exceptions)
    }
}

/**
 * Empty list does nothing; a single error is thrown as itself, more as one list.
 */
fun List<PatternException>.throwE() = when {
    isEmpty() -> {}
    size == 1 -> throw first()
    else -> throw PatternExceptionList(this)
}
