/*
 * Tests both Medg17DtcOffApplier.apply overloads. One zeroes the byte offsets it is given; the
 * other zeroes the bytes chosen for the selected DTC entries. Each works on a copy and leaves the
 * input untouched.
 */
package ecu

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith

class Medg17DtcOffApplierTest {
    @Test
    fun `offsets are zeroed on a copy`() {
        val bin = ByteArray(8) { 7 }
        assertContentEquals(byteArrayOf(0, 7, 7, 0, 7, 7, 7, 7), Medg17DtcOffApplier.apply(bin, setOf(0, 3)))
        assertContentEquals(ByteArray(8) { 7 }, bin)
        // An empty set and an offset equal to the array size are both refused with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { Medg17DtcOffApplier.apply(bin, emptySet()) }
        assertFailsWith<IllegalArgumentException> { Medg17DtcOffApplier.apply(bin, setOf(8)) }
    }

    @Test
    fun `MEDG17_9_8 patches the resolved address, else the path offset`() {
        val entries = listOf(
            DtcEntry(index = 0, code = "P0100", hexValue = 0x100, pathValue = 1, pathOffset = 1, pathAddress = 5),
            DtcEntry(index = 1, code = "P0200", hexValue = 0x200, pathValue = 1, pathOffset = 2),
            DtcEntry(index = 2, code = "P0300", hexValue = 0x300, pathValue = 1, pathOffset = 3, pathAddress = 99),
        )
        val bin = ByteArray(8) { 7 }
        // Selecting 1 and 2 zeroes byte 5, the first entry's pathAddress, and byte 2, the second
        // entry's pathOffset, used because that entry has no address.
        assertContentEquals(byteArrayOf(7, 7, 0, 7, 7, 0, 7, 7), Medg17DtcOffApplier.apply(bin, entries, setOf(1, 2)))

        assertFailsWith<IllegalArgumentException> { Medg17DtcOffApplier.apply(bin, entries, emptySet()) }
        // A selection of 4 matches no entry, and 3 picks the entry whose address 99 lies outside
        // the 8 bytes; both are refused.
        assertFailsWith<IllegalArgumentException> { Medg17DtcOffApplier.apply(bin, entries, setOf(4)) }
        assertFailsWith<IllegalArgumentException> { Medg17DtcOffApplier.apply(bin, entries, setOf(3)) }
    }
}
