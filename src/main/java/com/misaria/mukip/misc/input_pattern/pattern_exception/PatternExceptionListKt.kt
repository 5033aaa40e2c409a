package com.misaria.mukip.misc.input_pattern.pattern_exception

// Runs action and collects any pattern exceptions it throws into errors, passing each to onError.
inline fun propagate(errors: MutableList<PatternException>, action: () -> Unit, onError: (PatternException) -> Unit) {
    try {
        action()
    } catch (e: PatternException) {
        onError(e)
        // onError runs before the error is recorded, so it can still change its path first.
        errors.add(e)
    } catch (el: PatternExceptionList) {
        el.exceptions.forEach(onError)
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
