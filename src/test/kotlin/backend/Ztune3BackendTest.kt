/*
 * Tests the 3.x temperature and speed readers on 256- or 300-byte buffers built by writing word
 * arrays at byte offsets. Each of the three temperature tests places one marker layout followed by
 * a block of 0x17F0 words. It then checks the start offset and the values, and checks that an edit
 * written with updateTemperatureValues reads back. The speed tests cover the anchor search and the
 * key-sequence search. The patch test checks that two patterns both end as the same bytes.
 */
package backend

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class Ztune3BackendTest {
    /**
     * 0x17F0 is 6128 decimal, the same value secondSpeedKey writes in decimal form.
     */
    private val sixtyOneTwentyEight = 0x17F0

    /**
     * Each word takes two bytes, so word k of the array lands at offset + 2k.
     */
    private fun ByteArray.put(offset: Int, words: IntArray) = words.toByteArrayBigEndian().copyInto(this, offset)

    @Test
    fun `first layout reads 18 values forward 74 bytes before the marker and writes them back`() {
        val data = ByteArray(256)
        // The marker block starts at byte 100. The 18 values sit 74 bytes before it, at byte 26,
        // and are read forward.
        data.put(100, intArrayOf(0x02, 0x1708, 0x0100, 0, 0, 0, 0, 0, 0, 0, 0x01F0) + IntArray(44) { sixtyOneTwentyEight })
        val temps = IntArray(18) { 700 + it * 10 }
        data.put(26, temps)

        val result = Ztune3Backend.getTemperatureValues(data)!!
        assertEquals(26, result.startIndex)
        assertContentEquals(temps, result.values)
        // The values are 700, 710, 720 ... 870, and 720, the third of them, is expected rather
        // than the largest; with only two values the result is 0.
        assertEquals(720, Ztune3Backend.getHighestValue(result.values))

        val edited = temps.copyOf().also { it[17] = 1234 }
        val written = Ztune3Backend.updateTemperatureValues(data, edited, result.startIndex)
        assertContentEquals(edited, Ztune3Backend.getTemperatureValues(written)!!.values)
    }

    @Test
    fun `second layout reads 15 values backward from the first value between 700 and 1300`() {
        val data = ByteArray(256)
        // The marker block starts at byte 200. The 1300 at byte 198 is not taken as the start; the
        // values are 900 down to 886, placed one word apart going backward from byte 190 to 162.
        data.put(200, intArrayOf(0x03e8, 0, 0x2ee0, 0x0064) + IntArray(20) { sixtyOneTwentyEight })
        data.put(198, intArrayOf(1300))
        val temps = IntArray(15) { 900 - it }
        temps.forEachIndexed { i, t -> data.put(190 - i * 2, intArrayOf(t)) }

        val result = Ztune3Backend.getTemperatureValues(data)!!
        // The first value in range is 900 at byte 190, so reading starts there.
        assertEquals(190, result.startIndex)
        assertContentEquals(temps, result.values)

        val edited = temps.copyOf().also { it[14] = 1111 }
        val written = Ztune3Backend.updateTemperatureValues(data, edited, result.startIndex)
        assertContentEquals(edited, Ztune3Backend.getTemperatureValues(written)!!.values)
    }

    @Test
    fun `third layout reads 16 values backward and an edit is written back`() {
        val data = ByteArray(256)
        // The marker block starts at byte 100. The values 500..515 go backward from byte 88 to
        // byte 58.
        data.put(100, intArrayOf(0x01f4, 0, 0, 0, 0x0064, 0x03e8, 0, 0x2ee0, 0x0064) + IntArray(14) { sixtyOneTwentyEight })
        val temps = IntArray(16) { 500 + it }
        temps.forEachIndexed { i, t -> data.put(88 - i * 2, intArrayOf(t)) }

        val result = Ztune3Backend.getTemperatureValues(data)!!
        assertEquals(88, result.startIndex)
        assertContentEquals(temps, result.values)

        val edited = result.values.copyOf().also { it[15] = 777 }
        val written = Ztune3Backend.updateTemperatureValues(data, edited, result.startIndex)
        assertContentEquals(edited, Ztune3Backend.getTemperatureValues(written)!!.values)
    }

    @Test
    fun `no temperature map without a marker, and the summary needs three values`() {
        // A zero-filled buffer has no marker, so no map is found.
        assertNull(Ztune3Backend.getTemperatureValues(ByteArray(256)))
        assertEquals(0, Ztune3Backend.getHighestValue(intArrayOf(1, 2)))
    }

    @Test
    fun `speed by the 6128 anchor is read and changed`() {
        val data = ByteArray(300)
        // There are 44 anchor words (88 bytes), then 5, 200, 0, 0, 0, 1200. The 1200 is the sixth
        // word after the anchor, at byte 88 + 10 = 98, and is read as 120.0.
        data.put(0, IntArray(44) { sixtyOneTwentyEight } + intArrayOf(5, 200, 0, 0, 0, 1200, 0x05dc, 0x2328))

        val speed = Ztune3SpeedBackend.getSpeedValues(data)!!
        assertEquals(SpeedResult(120.0, 98), speed)
        // The new value 95.7 must survive the write and read back unchanged.
        val changed = Ztune3SpeedBackend.updateSpeedValue(data, 95.7, speed.position)
        assertEquals(95.7, Ztune3SpeedBackend.getSpeedValues(changed)!!.speed)
    }

    /**
     * The 40-word key (20 words of 6128, then 20 more) fills bytes 0 to 79, so the words after it
     * start at byte 80.
     */
    private val secondSpeedKey = IntArray(20) { 6128 } +
        intArrayOf(1, 0, 1, 0, 0, 32768, 0, 32768, 0, 19661, 0, 19661, 0, 0, 0, 15, 0, 0, 0, 15)

    @Test
    fun `speed by the key sequence takes the value before five 9000s, or two before four`() {
        // After the key come 0, 0, 1100 and then five 9000s. The 1100 is the word just before the
        // first 9000, at byte 84, and is read as 110.0.
        val five = ByteArray(300).apply { put(0, secondSpeedKey + intArrayOf(0, 0, 1100) + IntArray(5) { 9000 }) }
        assertEquals(SpeedResult(110.0, 80 + 4), Ztune3SpeedBackend.getSpeedValues(five))

        // With four 9000s, the value is taken two words before the first 9000: the 1000 at byte
        // 82.
        val four = ByteArray(300).apply { put(0, secondSpeedKey + intArrayOf(0, 1000, 0) + IntArray(4) { 9000 }) }
        assertEquals(SpeedResult(100.0, 80 + 2), Ztune3SpeedBackend.getSpeedValues(four))

        // The key with no 9000s after it gives null.
        assertNull(Ztune3SpeedBackend.getSpeedValues(ByteArray(300).apply { put(0, secondSpeedKey) }))
    }

    @Test
    fun `patch turns both patterns into the neutral one`() {
        val patch1 = byteArrayOf(50, 50, 0, 0, 0, 0, 1, 1)
        val patch2 = byteArrayOf(50, 50, 0, 0, 0, 0, 0, 0)
        val patch3 = byteArrayOf(50, 50, 0, 0, 1, 1, 0, 0)
        val patched = Ztune3Backend.patchZtune3(byteArrayOf(9) + patch1 + patch3)
        // patch1 and patch3 both become patch2, and the leading 9 is untouched.
        assertContentEquals(byteArrayOf(9) + patch2 + patch2, patched)
        // Patching an already patched image changes nothing.
        assertContentEquals(patched, Ztune3Backend.patchZtune3(patched))
    }
}
