package com.misaria.mukip.components.model

/**
 * Declared as List, so callers cannot add to it through this name.
 */
val paths : List<String> = mutableListOf<String>()
