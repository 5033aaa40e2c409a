package com.misaria.mukip.components.mapper

import com.misaria.mukip.misc.Item

/**
 * Option keys shared by mappers, looked up by name.
 */
val BISECTION: Item = Item.withS("bisection")

val THREAD: Item = Item.withS("thread")
