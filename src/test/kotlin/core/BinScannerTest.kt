/*
 * Checks findSequence16Bit: matches start only at even offsets and may overlap, the byte-order
 * flag is honoured, and a buffer shorter than one word yields no match.
 */
package core

import kotlin.test.Test
import kotlin.test.assertEquals

class BinScannerTest {
    @Test
    fun `16-bit sequences are found at even offsets, overlapping, in either byte order`() {
        // The pair at odd offset 7 is never reported.
        val data = byteArrayOf(0x34, 0x12, 0x34, 0x12, 0x34, 0x12, 0, 0x34, 0x12, 0)
        assertEquals(listOf(0, 2), BinScanner.findSequence16Bit(data, intArrayOf(0x1234, 0x1234)))
        assertEquals(listOf(0, 2, 4), BinScanner.findSequence16Bit(data, intArrayOf(0x3412), isLittleEndian = false))
        assertEquals(emptyList(), BinScanner.findSequence16Bit(byteArrayOf(0x34), intArrayOf(0x1234)))
    }
}
