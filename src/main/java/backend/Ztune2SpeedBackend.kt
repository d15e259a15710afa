/*
 * Finds a fixed run of little-endian 16-bit words in a byte array and reads the word right after
 * it as a speed in tenths of km/h. getSpeedValues returns that speed with its byte offset, and
 * updateSpeedValue needs that offset to write a new speed into a copy of the array.
 */
package backend

object Ztune2SpeedBackend {

    fun getSpeedValues(fileData: ByteArray): SpeedResult? {
        // Sequência de busca para Ztune 2.0 / 2.1 (Little Endian)
        val targetSequence = intArrayOf(
            0, 0, 0x1, 0x101, 0x1, 0, 0, 0x100, 0x0, 0x1, 0x100, 0x19, 0x19,
            0x3e8, 0xc8, 0xfa, 0x1f4, 0xfa, 0x1f4, 0xfa, 0x1f4, 0x12c,
            0x3e8, 0x3e8, 0xffff, 0xbb8, 0xbb8, 0xbb8, 0x3e8, 0x7d0, 0x7d0, 0x7d0, 0x7d0, 0x0, 0x64
        )
        val targetBytes = targetSequence.toByteArrayLittleEndian()

        val foundPos = fileData.indexOf(targetBytes)
        if (foundPos == -1) return null

        val valuePos = foundPos + targetBytes.size
        
        // The speed word needs two bytes, so a match that ends at the last byte gives null.
        if (valuePos + 1 >= fileData.size) return null
        val speedValue = fileData.readShortLittleEndian(valuePos)
        
        // O valor original é dividido por 10
        val speedKmH = speedValue / 10.0
        
        return SpeedResult(speedKmH, valuePos)
    }

    fun updateSpeedValue(fileData: ByteArray, newSpeed: Double, valuePos: Int): ByteArray {
        // Multiplica por 10 para colocar de volta na conversão em km/h
        val storedValue = (newSpeed * 10).toInt().coerceIn(0, 65535)

        val modified = fileData.copyOf()
        modified.writeShortLittleEndian(valuePos, storedValue)
        return modified
    }
}
