/*
 * Locates up to 15 words before the first long run of SEQUENCE_WORD inside a fixed byte range,
 * rewrites words there, and applies a one-byte pattern patch. Every method returns a new array.
 * The startIndex from getTemperatureValues is the startIdx that updateTemperatureValues expects.
 */
package backend

object Ztune2Backend {

    private const val START_ADDR = 0x0F2B00
    private const val END_ADDR   = 0x0F3000
    private const val SEQUENCE_WORD: Short = 0xDCDC.toShort()

    fun getTemperatureValues(fileData: ByteArray): TemperatureResult? {
        // Throws if fileData is shorter than END_ADDR; the section holds 0x500 bytes, 640 words.
        val section = fileData.copyOfRange(START_ADDR, END_ADDR)
        val words = section.toWordArray()

        val seqStart = findSequenceStart(words) ?: return null
        // The run begins at its first matching word, so this is seqStart - 1, or null when
        // seqStart is 0.
        val nonDcdcIdx = findNonDcdcIndex(words, seqStart) ?: return null

        // For nonDcdcIdx 200 the slice is words 171..200 and take(15) keeps 171..185; values are
        // signed, so 0xFFFF reads as -1.
        val targetStart = maxOf(0, nonDcdcIdx - 29)
        val valuesList = words.sliceArray(targetStart..nonDcdcIdx).take(15).map { it.toInt() }
        return TemperatureResult(values = valuesList.toIntArray(), startIndex = targetStart)
    }

    fun updateTemperatureValues(fileData: ByteArray, newValues: IntArray, startIdx: Int): ByteArray {
        val section = fileData.copyOfRange(START_ADDR, END_ADDR)
        val words = section.toWordArray().toMutableList()

        for (i in newValues.indices) {
            // Values keep only their low 16 bits; an index past word 639 throws.
            words[startIdx + i] = newValues[i].toShort()
        }

        val updatedSection = words.toShortArray().toByteArray()
        val result = fileData.copyOf()
        updatedSection.copyInto(result, START_ADDR, 0, updatedSection.size)
        return result
    }

    fun mostFrequentValue(values: IntArray): Int {
        val counts = values.asIterable().groupingBy { it }.eachCount()
        val max = counts.values.maxOrNull() ?: return 0
        // Ties go to the larger value: [3, 3, 5, 5, 1] gives 5; an empty array gives 0.
        return counts.filter { it.value == max }.keys.maxOrNull() ?: 0
    }

    fun patchZtune2(fileData: ByteArray): ByteArray {
        val pattern = byteArrayOf(0xDC.toByte(), 0xDC.toByte(), 0x01, 0x01, 0x00, 0xDC.toByte())
        val replacement = byteArrayOf(0xDC.toByte(), 0xDC.toByte(), 0x00, 0x01, 0x00, 0xDC.toByte())
        // Only the first match anywhere in the file changes, not only inside the section.
        return fileData.replace(pattern, replacement)
    }

    private fun findSequenceStart(words: ShortArray): Int? {
        for (i in words.indices) {
            if (words[i] == SEQUENCE_WORD) {
                var j = i
                while (j < words.size && words[j] == SEQUENCE_WORD) j++
                if (j - i >= 100) return i
            }
        }
        return null
    }

    private fun findNonDcdcIndex(words: ShortArray, seqStart: Int): Int? {
        for (k in seqStart - 1 downTo 0) {
            if (words[k] != SEQUENCE_WORD) return k
        }
        return null
    }
}
