/*
 * Contract for types that expose a descriptive string.
 */
package com.misaria.mukip.misc

interface DescriptorType {
    val descriptor: String
}
