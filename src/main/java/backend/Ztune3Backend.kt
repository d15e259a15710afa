package backend

object Ztune3Backend {

    /**
     * Holds the map address from the last successful detection. Each algorithm sets it just before
     * returning its result.
     */
    private var tempMapStartAddr: Int? = null

    /**
     * Algoritmo de detecção de temperatura para múltiplas versões ZT3
     * Tenta os três algoritmos em sequência e retorna no primeiro que funcionar
     */
    fun getTemperatureValues(fileData: ByteArray): TemperatureResult? {
        // Tenta Algoritmo 1 (Big Endian - padrão original)
        tryAlgorithm1(fileData)?.let { return it }
        
        // Tenta Algoritmo 2 (Big Endian invertido - padrão alternativo)
        tryAlgorithm2(fileData)?.let { return it }
        
        // Tenta Algoritmo 3 (Big Endian invertido - padrão mais recente)
        tryAlgorithm3(fileData)?.let { return it }
        
        // Order matters here: the first algorithm whose pattern matches wins, even if a later one
        // would also match.
        return null
    }
    
    /**
     * Algoritmo 1: Big Endian - padrão original
     * Procura o marcador seguido de 44 valores de 6128 e lê o mapa 74 bytes antes
     * Detecção: 0002 1708 0100 0000 0000 0000 0000 0000 0000 0000 01f0
     */
    private fun tryAlgorithm1(fileData: ByteArray): TemperatureResult? {
        val targetSequence = intArrayOf(
            0x02, 0x1708, 0x0100, 0x0000, 0x0000, 0x0000, 0x0000, 
            0x0000, 0x0000, 0x0000, 0x01F0
        ) + IntArray(44) { 0x17F0 } // 44 valores de 0x17f0 (6128) = 88 bytes
        val targetBytes = targetSequence.toByteArrayBigEndian()

        val foundPos = fileData.indexOf(targetBytes)
        if (foundPos != -1) {
            // Encontrou o padrão, o mapa começa 74 bytes para trás
            val mapStartAddr = foundPos - 74
            
            // Lê 18 valores (36 bytes)
            val values = IntArray(18) { 
                fileData.readShortBigEndian(mapStartAddr + it * 2)
            }
            tempMapStartAddr = mapStartAddr
            return TemperatureResult(values, mapStartAddr)
        }
        return null
    }
    
    /**
     * Algoritmo 2: Big Endian - padrão alternativo para algumas versões ZT3
     * Procura valor > 700 para trás + sequência de 20 valores 6128
     * Detecção: 03e8 0000 2ee0 0064 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0 17f0
     */
    private fun tryAlgorithm2(fileData: ByteArray): TemperatureResult? {
        val targetSequence = intArrayOf(
            0x03e8, 0x0000, 0x2ee0, 0x0064
        ) + IntArray(20) { 0x17F0 } // 20 valores de 0x17f0 (6128) = 40 bytes
        val targetBytes = targetSequence.toByteArrayBigEndian()

        val foundPos = fileData.indexOf(targetBytes)
        if (foundPos != -1) {
            // Procura um valor > 700 para trás
            val mapStartAddr = findBackwardValueGreaterThan700(fileData, foundPos)
            if (mapStartAddr != null) {
                // Pega os 15 valores para trás a partir do ponto de início
                val values = get15ValuesBackward(fileData, mapStartAddr)
                tempMapStartAddr = mapStartAddr
                return TemperatureResult(values, mapStartAddr)
            }
        }
        return null
    }
    
    /**
     * Algoritmo 3: Big Endian - padrão mais recente
     * Procura o marcador seguido de 14 valores de 6128 e lê 16 valores para trás
     * Detecção: 01f4 0000 0000 0000 0064 03e8 0000 2ee0 0064
     */
    private fun tryAlgorithm3(fileData: ByteArray): TemperatureResult? {
        val seq = intArrayOf(
            0x01f4, 0x0000, 0x0000, 0x0000, 0x0064, 0x03e8, 0x0000, 0x2ee0, 0x0064
        ) + IntArray(14) { 0x17F0 } // 14 valores de 0x17f0 (6128) = 28 bytes
        val seqBytes = seq.toByteArrayBigEndian()
        
        val position = fileData.indexOf(seqBytes)
        if (position != -1) {
            // Procura os 16 valores para trás a partir do ponto de início
            var currentPos = position - 12
            
            // Formato: lê 16 valores (32 bytes)
            val values = IntArray(16) { i ->
                val value = fileData.readShortBigEndian(currentPos)
                currentPos -= 2
                value
            }
            
            // The returned address is where values[0] was read, which fits the backward layout.
            tempMapStartAddr = position - 12
            return TemperatureResult(values, tempMapStartAddr!!)
        }
        return null
    }

    /**
     * Atualiza valores de temperatura no arquivo
     * Suporta 15 valores (Algoritmo 2), 16 valores (Algoritmo 3) ou 18 valores (Algoritmo 1)
     */
    fun updateTemperatureValues(fileData: ByteArray, newValues: IntArray, mapStartAddr: Int): ByteArray {
        val modified = fileData.copyOf()
        
        // Para Algoritmo 2 (15 valores) e Algoritmo 3 (16 valores): escreve para TRÁS a partir do
        // endereço da âncora, decrementando 2 bytes a cada iteração.
        if (newValues.size == 15 || newValues.size == 16) {
            var currentAddr = mapStartAddr
            for (newValue in newValues) {
                modified.writeShortBigEndian(currentAddr, newValue)
                currentAddr -= 2
            }
        } 
        // Para Algoritmo 1 (18 valores): escreve para FRENTE a partir do endereço de início
        else if (newValues.size == 18) {
            newValues.forEachIndexed { index, newValue ->
                modified.writeShortBigEndian(mapStartAddr + index * 2, newValue)
            }
        }
        
        return modified
    }

    /**
     * This reads a fixed position and does not search for a maximum. Arrays shorter than 3 give 0.
     */
    fun getHighestValue(values: IntArray): Int {
        // O índice do valor máximo pode variar, usamos o terceiro valor (índice 2)
        return if (values.size >= 3) values[2] else 0
    }
    
    /**
     * Patch para ZTUNE 3
     * Padrão patch1: 50 50 0 0 0 0 1 1
     * Padrão patch2: 50 50 0 0 0 0 0 0
     * Padrão patch3: 50 50 0 0 1 1 0 0
     */
    fun patchZtune3(fileData: ByteArray): ByteArray {
        val patch1 = byteArrayOf(50, 50, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01)
        val patch2 = byteArrayOf(50, 50, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        val patch3 = byteArrayOf(50, 50, 0x00, 0x00, 0x01, 0x01, 0x00, 0x00)
        
        // Substitui patch1 e patch3 por patch2
        // patch1 is replaced before patch3, and both become patch2, so running the patch twice
        // gives the same bytes.
        return fileData.replace(patch1, patch2).replace(patch3, patch2)
    }
    
    /**
     * Encontra um valor > 700 (e < 1300) procurando para trás a partir da posição encontrada
     */
    private fun findBackwardValueGreaterThan700(fileData: ByteArray, startAddress: Int): Int? {
        // The scan starts one value before the pattern and steps 2 bytes, so only offsets with the
        // same parity as startAddress are checked. If nothing matches down to offset 0, it returns
        // null.
        var currentAddr = startAddress - 2
        while (currentAddr >= 0) {
            val value = fileData.readShortBigEndian(currentAddr)
            // Both bounds are exclusive, so 700 and 1300 themselves are skipped.
            if (700 < value && value < 1300) {
                return currentAddr
            }
            currentAddr -= 2
        }
        return null
    }
    
    /**
     * Obtém 15 valores para trás a partir do endereço inicial
     */
    private fun get15ValuesBackward(fileData: ByteArray, startAddress: Int): IntArray {
        val values = mutableListOf<Int>()
        // values[0] comes from startAddress and the last value from startAddress - 28.
        var currentAddr = startAddress
        repeat(15) {
            values.add(fileData.readShortBigEndian(currentAddr))
            currentAddr -= 2
        }
        return values.toIntArray()
    }
}
