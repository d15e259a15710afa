/*
 * Converts between byte arrays and 16-bit values in either byte order, two bytes per value, and
 * finds and overwrites a byte pattern.
 */
package backend

import java.nio.ByteBuffer
import java.nio.ByteOrder

// 16-bit little-endian word conversions
fun ByteArray.toWordArray(): ShortArray {
    val bb = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    // An odd trailing byte is ignored, since only size / 2 words are read.
    return ShortArray(size / 2) { bb.short }
}

fun ShortArray.toByteArray(): ByteArray {
    val bb = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (w in this) bb.putShort(w)
    return bb.array()
}

/**
 * Each Int keeps only its low 16 bits, so 0x12345 is written as 0x23 0x45.
 */
fun IntArray.toByteArrayBigEndian(): ByteArray {
    val bb = ByteBuffer.allocate(size * 2).order(ByteOrder.BIG_ENDIAN)
    for (v in this) bb.putShort(v.toShort())
    return bb.array()
}

fun IntArray.toByteArrayLittleEndian(): ByteArray {
    val bb = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (v in this) bb.putShort(v.toShort())
    return bb.array()
}

/**
 * Reads offset and offset + 1, so offset must be below size - 1; the result is unsigned, 0 to
 * 65535.
 */
fun ByteArray.readShortBigEndian(offset: Int): Int =
    ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

fun ByteArray.readShortLittleEndian(offset: Int): Int =
    (this[offset].toInt() and 0xFF) or
        ((this[offset + 1].toInt() and 0xFF) shl 8)

fun ByteArray.writeShortBigEndian(offset: Int, value: Int) {
    this[offset] = ((value shr 8) and 0xFF).toByte()
    this[offset + 1] = (value and 0xFF).toByte()
}

fun ByteArray.writeShortLittleEndian(offset: Int, value: Int) {
    this[offset] = (value and 0xFF).toByte()
    this[offset + 1] = ((value shr 8) and 0xFF).toByte()
}

private fun toShortBigEndian(value: Int): Int = value

/**
 * Only the first match is overwritten, on a copy; the replacement must fit between the match and
 * the array's end.
 */
fun ByteArray.replace(pattern: ByteArray, replacement: ByteArray): ByteArray {
    val result = this.copyOf()
    val index = this.indexOf(pattern)
    return if (index == -1) result else result.apply {
        replacement.copyInto(this, index)
    }
}

fun ByteArray.indexOf(pattern: ByteArray): Int {
    // A pattern longer than the array gives an empty range and so -1; an empty pattern matches at
    // 0.
    outer@ for (i in 0..this.size - pattern.size) {
        for (j in pattern.indices) {
            if (this[i + j] != pattern[j]) continue@outer
        }
        return i
    }
    return -1
}
