/*
 * Wraps a name as a descriptor whose text is that name.
 */
package com.misaria.mukip.misc

class SingleDescriptor(val name: String) : DescriptorType {
    override val descriptor: String = name
}
