/*
 * Tests the 2.0/2.1 temperature and speed readers on synthetic images. The temperature image is a
 * zero-filled buffer with a run of 0xDCDC words, and optionally temperature words just before the
 * run. The speed image is a byte string that holds the speed pattern. Each test reads a value,
 * writes an edit back, and reads it again to check the round trip, with the input array left
 * unchanged.
 */
package backend

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class Ztune2BackendTest {
    /**
     * This is the byte offset of the section the helper writes into; section word w sits at
     * sectionStart + w * 2.
     */
    private val sectionStart = 0x0F2B00

    /** A file with a 100-word DCDC run at section word [runStart], preceded by [temps] ending just before it. */
    private fun ztune2File(runStart: Int, runLength: Int = 100, temps: IntArray = IntArray(0)): ByteArray {
        // The buffer is large enough for the runs used here. Worked: runStart 200 plus 100 words
        // ends 600 bytes past 0x0F2B00, still below 0x0F3000.
        val data = ByteArray(0x0F3000)
        for (w in 0 until runLength) data.writeShortLittleEndian(sectionStart + (runStart + w) * 2, 0xDCDC)
        // The temperatures are placed directly before the run, so the last of the temps.size words
        // is word runStart - 1.
        temps.forEachIndexed { i, t -> data.writeShortLittleEndian(sectionStart + (runStart - temps.size + i) * 2, t) }
        return data
    }

    @Test
    fun `temperature map is read, edited and summarised`() {
        // The last non-DCDC word is 199, so the window starts at 170 and holds 15 words.
        val temps = IntArray(30) { 60 + it }
        val data = ztune2File(runStart = 200, temps = temps)

        val result = Ztune2Backend.getTemperatureValues(data)!!
        assertEquals(170, result.startIndex)
        // The 30 temperatures 60..89 start at word 170, so the window holds the first 15 of them,
        // 60 through 74.
        assertContentEquals(temps.copyOfRange(0, 15), result.values)

        val edited = result.values.copyOf().also { it[3] = 99 }
        val written = Ztune2Backend.updateTemperatureValues(data, edited, result.startIndex)
        assertContentEquals(edited, Ztune2Backend.getTemperatureValues(written)!!.values)
        // updateTemperatureValues returns a new array; the original still reads 63 (60 + 3) at
        // index 3.
        assertEquals(63, Ztune2Backend.getTemperatureValues(data)!!.values[3], "the input stays unchanged")

        // Here 5 and 99 each occur twice and 99 is expected; an empty array gives 0.
        assertEquals(99, Ztune2Backend.mostFrequentValue(intArrayOf(5, 99, 5, 99, 1)))
        assertEquals(0, Ztune2Backend.mostFrequentValue(IntArray(0)))
    }

    @Test
    fun `no temperature map without a 100 word run preceded by data`() {
        // A run one word short of 100 is refused even with data before it; a run at word 0 has
        // nothing before it.
        assertNull(Ztune2Backend.getTemperatureValues(ztune2File(runStart = 200, runLength = 99, temps = intArrayOf(1))))
        assertNull(Ztune2Backend.getTemperatureValues(ztune2File(runStart = 0)))
    }

    private val speedPattern = intArrayOf(
        0, 0, 0x1, 0x101, 0x1, 0, 0, 0x100, 0x0, 0x1, 0x100, 0x19, 0x19,
        0x3e8, 0xc8, 0xfa, 0x1f4, 0xfa, 0x1f4, 0xfa, 0x1f4, 0x12c,
        0x3e8, 0x3e8, 0xffff, 0xbb8, 0xbb8, 0xbb8, 0x3e8, 0x7d0, 0x7d0, 0x7d0, 0x7d0, 0x0, 0x64
    ).toByteArrayLittleEndian()

    @Test
    fun `speed limit is read and changed`() {
        val data = ByteArray(16) { 0x55 } + speedPattern + byteArrayOf(0xB0.toByte(), 0x04, 0x55)
        val speed = Ztune2SpeedBackend.getSpeedValues(data)!!
        // 0xB0, 0x04 read little-endian is 1200, which is expected as 120.0. The position is the
        // byte offset right after the pattern, 16 + its size; the trailing 0x55 is ignored.
        assertEquals(SpeedResult(120.0, 16 + speedPattern.size), speed)

        val changed = Ztune2SpeedBackend.updateSpeedValue(data, 95.5, speed.position)
        assertEquals(95.5, Ztune2SpeedBackend.getSpeedValues(changed)!!.speed)
    }

    @Test
    fun `speed needs the pattern and both value bytes`() {
        assertNull(Ztune2SpeedBackend.getSpeedValues(ByteArray(200)))
        // The pattern followed by only one byte lacks the second value byte, so it reads as null.
        assertNull(Ztune2SpeedBackend.getSpeedValues(speedPattern + byteArrayOf(0x10)))
    }

    @Test
    fun `patch changes only the first occurrence`() {
        val pattern = byteArrayOf(0xDC.toByte(), 0xDC.toByte(), 1, 1, 0, 0xDC.toByte())
        val data = byteArrayOf(7) + pattern + pattern
        val patched = Ztune2Backend.patchZtune2(data)
        // Only the first copy changes: its third byte goes from 1 to 0. The second copy stays as
        // it was.
        assertContentEquals(byteArrayOf(7, 0xDC.toByte(), 0xDC.toByte(), 0, 1, 0, 0xDC.toByte()) + pattern, patched)
    }
}
