package com.misaria.mukip

import Jama.Matrix
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.number_math.Fraction
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.components.model.paths
import com.misaria.mukip.misc.Item
import com.misaria.mukip.misc.json5.Json5
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Throws IllegalArgumentException when the top-level value is not an object.
 */
fun file2JsonObject(file: File): JsonObject = Json5.parseToJson5Element(file.readText()).jsonObject

/**
 * readFully throws EOFException if the stream ends before size bytes have been read.
 */
fun readByteArray(dis: DataInputStream, size: Int): ByteArray = ByteArray(size).also { dis.readFully(it) }

/**
 * Writes the scale, then the unscaled value as a length-prefixed two's-complement byte array.
 */
fun DataOutputStream.writeBigDecimal(v: BigDecimal) {
    // readBigDecimal reads back in this order: scale, length, bytes.
    writeInt(v.scale())
    val bytes = v.unscaledValue().toByteArray()
    writeInt(bytes.size)
    write(bytes)
}

fun DataInputStream.readBigDecimal(): BigDecimal {
    val scale = readInt()
    // The arguments are evaluated left to right, so the length is read before the bytes.
    return BigDecimal(BigInteger(readByteArray(this, readInt())), scale)
}

fun DataOutputStream.writeBDVector(v: BDVector) {
    writeInt(v.size)
    for (i in 0 until v.size) writeBigDecimal(v[i])
}

/**
 * BDVector fills its entries in index order, so the elements are read in the order they were
 * written.
 */
fun DataInputStream.readBDVector(): BDVector = BDVector(readInt()) { readBigDecimal() }

fun DataOutputStream.writeDoubleArray(v: DoubleArray) {
    writeInt(v.size)
    v.forEach { writeDouble(it) }
}

fun DataInputStream.readDoubleArray(): DoubleArray = DoubleArray(readInt()) { readDouble() }

/**
 * Transforms each element once, in order, into a new vector.
 */
fun <T> Iterable<T>.mapBDV(transform: (T) -> BigDecimal): BDVector {
    val list = map(transform)
    return BDVector(list.size) { list[it] }
}

@JvmName("mapBDVOf")
fun <T> mapBDV(list: Iterable<T>, transform: (T) -> BigDecimal): BDVector = list.mapBDV(transform)

fun <A, B, R> Iterable<A>.mapZipped(other: Iterable<B>, transform: (A, B) -> R): List<R> =
    zip(other, transform)

inline fun <A, B, C> Iterable<A>.forEachZipped(b: Iterable<B>, c: Iterable<C>, action: (A, B, C) -> Unit) {
    val ib = b.iterator()
    val ic = c.iterator()
    for (a in this) {
        // Stops at the shortest of the three; extra elements of the longer ones are ignored.
        if (!ib.hasNext() || !ic.hasNext()) return
        action(a, ib.next(), ic.next())
    }
}

inline fun DoubleArray.indexedSumOf(selector: (Int, Double) -> Double): Double {
    var sum = 0.0
    forEachIndexed { i, d -> sum += selector(i, d) }
    return sum
}

fun <K, V> Iterable<K>.toMap(valueSelector: (K) -> V): Map<K, V> = associateWith(valueSelector)

fun Iterable<BigDecimal>.sum(): BigDecimal = fold(BigDecimal.ZERO, BigDecimal::add)

@JvmName("sumOf")
fun sum(values: Iterable<BigDecimal>): BigDecimal = values.sum()

/**
 * BigDecimal(Double) takes the exact binary value, so 2.675.roundTo(2) gives 2.67. NaN and
 * infinities throw NumberFormatException.
 */
fun Double.roundTo(decimals: Int): Double = BigDecimal(this).setScale(decimals, RoundingMode.HALF_UP).toDouble()

/** Dot product. */
operator fun IntArray.times(other: IntArray): Int = indices.sumOf { this[it] * other[it] }

/**
 * Each element is multiplied, and overflow wraps silently.
 */
operator fun Int.times(v: IntArray): IntArray = IntArray(v.size) { this * v[it] }

operator fun IntArray.minus(other: IntArray): IntArray = IntArray(size) { this[it] - other[it] }

/**
 * Divides every element by the gcd of their absolute values; the zero vector stays as it is.
 */
fun IntArray.reduction(): IntArray {
    val gcd = fold(0) { g, v -> Fraction.gcd(g, abs(v)) }
    // A gcd of 0 (all zeros) or 1 returns this same array, not a copy. For example, [4, -6, 8]
    // gives [2, -3, 4].
    return if (gcd <= 1) this else IntArray(size) { this[it] / gcd }
}

fun times(v: DoubleArray, k: Double): DoubleArray = DoubleArray(v.size) { v[it] * k }

fun product(v: DoubleArray): Double = v.fold(1.0) { p, d -> p * d }

/**
 * Fills target from each source: a bundled resource, else a file in one of [paths] or as given.
 * [loader] parses one text and returns the number of entries it added.
 */
fun <V> loadModule(item: Item, sources: List<String>, target: MutableMap<String, V>, loader: (String) -> Int) {
    for (src in sources) {
        // A classpath resource wins, then the first existing file under each entry of paths in
        // order, then src resolved against the working directory.
        val text = Item::class.java.classLoader.getResource(src)?.readText()
            ?: (paths.map { File(it, src) } + File(src)).firstOrNull { it.isFile }?.readText()
        // A missing source is only logged, and the remaining sources still load.
        if (text == null) {
            logger?.warning("Cannot find $src for $item.")
            continue
        }
        val n = loader(text)
        logger?.info("Loaded ${item(n)} from $src")
    }
}

/**
 * Least squares of y over the columns x[j], with the intercept last when [intercept] is set.
 * Returns the coefficients and R². Throws a RuntimeException when the system is singular.
 */
fun linearRegressionMultiple(x: List<DoubleArray>, y: DoubleArray, intercept: Boolean): Pair<DoubleArray, Double> {
    val columns = x.size + if (intercept) 1 else 0
    // Column j holds x[j], so every x[j] needs at least y.size entries. The intercept column is
    // all 1.0.
    val a = Matrix(Array(y.size) { i -> DoubleArray(columns) { j -> if (j < x.size) x[j][i] else 1.0 } })
    // Jama's QR only refuses an exactly zero pivot, so rank (through the SVD) catches collinear descriptors.
    if (a.rank() < columns) throw RuntimeException("Matrix is rank deficient.")
    // With more rows than columns, Jama's solve returns the least-squares solution.
    val b = a.solve(Matrix(y, y.size)).rowPackedCopy
    val fitted = a.times(Matrix(b, columns)).rowPackedCopy
    val mean = y.average()
    val ssRes = y.indices.sumOf { (y[it] - fitted[it]).let { d -> d * d } }
    val ssTot = y.sumOf { (it - mean) * (it - mean) }
    // If all y are equal, ssTot is 0 and R² comes out NaN or -Infinity.
    return b to 1 - ssRes / ssTot
}

fun availableProcessors(): Int = Runtime.getRuntime().availableProcessors()
