/*
 * Finds every even byte offset where a run of 16-bit values matches the given sequence, reading
 * each value through read16Bit with the chosen byte order.
 */
package core

import kotlin.ranges.step

object BinScanner {

    fun findSequence16Bit(data: ByteArray, sequence: IntArray, isLittleEndian: Boolean = true): List<Int> {
        val offsets = mutableListOf<Int>()
        val seqBytesLen = sequence.size * 2

        // Candidate starts step by 2 and stop where the whole sequence still fits; for example, 6
        // bytes and 2 values give offsets 0 and 2, and shorter data gives none.
        for (i in 0..data.size - seqBytesLen step 2) {
            var match = true
            for (j in sequence.indices) {
                // 16 ビットを読み取るためにオフセットをインクリメント
                val value = read16Bit(data, i + j * 2, isLittleEndian)

                if (value != sequence[j]) {
                    match = false
                    break
                }
            }
            if (match) {
                offsets.add(i)
            }
        }
        return offsets
    }

    /**
     * ByteArray から指定されたオフセットで 16 ビットの値を読み取ります。
     */
    fun read16Bit(data: ByteArray, offset: Int, isLittleEndian: Boolean): Int {
        // Masking turns each signed byte into 0..255, so results stay within 0..65535; for
        // example, bytes 0x34 0x12 read little-endian give 0x1234.
        val byte1 = data[offset].toInt() and 0xFF
        val byte2 = data[offset + 1].toInt() and 0xFF

        return if (isLittleEndian) {
            // リトルエンディアン: [下位バイト, 上位バイト]
            (byte2 shl 8) or byte1
        } else {
            // ビッグエンディアン: [上位バイト, 下位バイト]
            (byte1 shl 8) or byte2
        }
    }
}
