package com.misaria.mukip.exception

/**
 * A fault in the model input; [type] is a key the front end uses to explain it.
 */
class MKMSetupException(val type: String, message: String, cause: Throwable? = null) : Exception(message, cause)
