/*
 * Wraps a name as a descriptor whose text equals that name.
 */
package com.misaria.mukip.misc

class RelationDescriptor(val name: String) : DescriptorType {
    override val descriptor: String = name
}
