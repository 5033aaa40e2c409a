package com.misaria.mukip.components.model

import java.util.logging.Logger

public const val version = "0.5.1-beta"

/**
 * Stays null until something assigns a logger, so every use must null-check.
 */
public var logger: Logger? = null
