package com.misaria.mukip.exception

/**
 * A failure while solving a point.
 */
class MKMRunTimeException(message: String) : RuntimeException(message)
