package com.misaria.mukip.exception

/**
 * Thrown by a reaction's constructor when the reaction is switched off; the model then leaves it out.
 */
class ReactionDisabledException(message: String) : Exception(message)
