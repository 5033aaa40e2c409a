/*
 * The kinds of content a quantity can carry.
 */
package com.misaria.mukip.misc

enum class ContentType {
    None,
    Pressure,
    Concentration,
}
