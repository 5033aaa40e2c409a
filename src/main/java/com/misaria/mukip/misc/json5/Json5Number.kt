/*
 * A Number that keeps its exact source text, returns it from toString and converts to numeric
 * types only when asked.
 */
package com.misaria.mukip.misc.json5

// Number but with exact string representation
class Json5Number(val value: String) : Number() {
    override fun toString(): String {
        return value
    }

    /**
     * Every conversion parses through Double, so large integers may round and narrow types wrap,
     * for example "300" gives byte 44; text that is not a number throws NumberFormatException.
     */
    override fun toByte(): Byte = value.toDouble().toInt().toByte()
    override fun toDouble(): Double = value.toDouble()
    override fun toFloat(): Float = value.toDouble().toFloat()
    override fun toInt(): Int = value.toDouble().toInt()
    override fun toLong(): Long = value.toDouble().toLong()
    override fun toShort(): Short = value.toDouble().toInt().toShort()
}
