/*
 * An object step that holds the current key and whether the walk is past its colon.
 */
package com.misaria.mukip.misc.json5

class Json5PathObject(
    override val startIndex: Int,
    var key: String? = null,
    var isValue: Boolean = false,
) : Json5PathTerm
