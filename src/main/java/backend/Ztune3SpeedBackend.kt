package backend

import kotlin.math.min

object Ztune3SpeedBackend {

    /**
     * Algoritmo de detecção de velocidade máxima para ZT3
     * Tenta os dois algoritmos em sequência e retorna no primeiro que funcionar
     */
    fun getSpeedValues(fileData: ByteArray): SpeedResult? {
        // 1. Tentar Algoritmo 1: ANCORAGEM POR 6128
        trySpeedAlgorithm1(fileData)?.let { return it }
        
        // 2. Tentar Algoritmo 2: ANCORAGEM POR SEQUÊNCIA BIG ENDIAN
        return trySpeedAlgorithm2(fileData)
    }
    
    /**
     * Algoritmo 1: Big Endian - padrão usando a sequência de 6128
     * - Procura a sequência de 44 valores (88 bytes em Big Endian) que representam 6128.
     * - Verifica se a âncora é seguida por [5, 200].
     * - Procura, nos 400 bytes seguintes, o marcador [1500, 9000].
     * - Recua 2 bytes para ler o valor de velocidade.
     * - Valor de velocidade é lido em Big Endian (readBigEndian)
     */
    private fun trySpeedAlgorithm1(fileData: ByteArray): SpeedResult? {
        // Sequência de 44 valores de 6128 em Big Endian (88 bytes)
        val anchor6128 = IntArray(44) { 0x17F0 } 
        val anchor6128Bytes = anchor6128.toByteArrayBigEndian()
        
        // This leaves room for the 88-byte anchor plus 100 bytes, so the [5, 200] check after it
        // stays inside the file. On files smaller than that, the loop does not run.
        val limit = fileData.size - anchor6128Bytes.size - 100 // Max size + 100 byte margin

        // Encontrar a âncora de 6128
        for (i in 0 until limit) {
            // The anchor is tested at every byte offset, not only at even ones.
            var found6128Sequence = true
            // Confirma a sequência de 44 valores de 6128
            for (j in anchor6128.indices) {
                if (fileData.readShortBigEndian(i + j * 2) != 0x17F0) {
                    found6128Sequence = false
                    break
                }
            }

            if (found6128Sequence) {
                // 3. Verificar [5, 200] = [0005, 00C8] em Big Endian
                val check5200Pos = i + anchor6128Bytes.size 

                val val1 = fileData.readShortBigEndian(check5200Pos)
                val val2 = fileData.readShortBigEndian(check5200Pos + 2)
                
                // For example, an anchor at i = 0 puts [5, 200] at bytes 88 to 91, and the marker
                // search starts at 92.
                if (val1 == 5 && val2 == 200) {
                    // 4. Procurar pelo marcador Big Endian [5dc, 2328]
                    val markerStartAddr = check5200Pos + 2 + 2
                    // The search covers at most 400 bytes after the [5, 200] pair and steps 2
                    // bytes to stay aligned with it. If the marker is not found, the outer loop
                    // tries the next anchor offset.
                    val searchLimit = min(markerStartAddr + 400, fileData.size - 3)

                    for (j in markerStartAddr until searchLimit step 2) {
                        val val1 = fileData.readShortBigEndian(j)     // 0x05dc em BE
                        val val2 = fileData.readShortBigEndian(j + 2) // 0x2328 em BE
                        
                        if (val1 == 0x05dc && val2 == 0x2328) {
                            // The speed is the value just before the 1500, 9000 pair. It is stored
                            // in tenths, so 1200 reads as 120.0 km/h.
                            val speedValuePos = j - 2
                            
                            // 5. Ler o valor de velocidade (Big Endian)
                            val rawSpeedValue = fileData.readShortBigEndian(speedValuePos) 
                            val speedKmH = rawSpeedValue / 10.0
                            
                            return SpeedResult(speedKmH, speedValuePos)
                        }
                    }
                }
            }
        }
        return null
    }
    
    /**
     * Algoritmo 2: Big Endian - padrão original rebuscado dos arquivos
     * Procura sequência original de 20x 6128 + 1, 0, 1, 0, 0, 32768, 0, 32768, 0, 19661, 0, 19661, 0, 0, 0, 15, 0, 0, 0, 15
     * E assume a velocidade máxima como o valor anterior a uma repetição de 9000 nos dados seguintes.
     */
    private fun trySpeedAlgorithm2(fileData: ByteArray): SpeedResult? {
        // --- Parâmetros de Sequência ---
        // Sequência decodificada em Big-Endian (conforme o padrão ZT3 usual)
        val seqDec = IntArray(20) { 6128 } + intArrayOf(1, 0, 1, 0, 0, 32768, 0, 32768, 0, 19661, 0, 19661, 0, 0, 0, 15, 0, 0, 0, 15)
        val seqBytes = seqDec.toByteArrayBigEndian()
        
        val foundPos = fileData.indexOf(seqBytes)
        if (foundPos == -1) {
            return null
        }

        val startValuesPos = foundPos + seqBytes.size
        
        // Vamos ler um buffer de 100 valores (200 bytes) após a sequência-chave
        val valueBuffer = IntArray(100) { i ->
             if (startValuesPos + i * 2 + 1 < fileData.size) {
                fileData.readShortBigEndian(startValuesPos + i * 2) 
             } else {
                // Se o buffer exceder o limite do arquivo, preenche com 0 (evita crash)
                0
             }
        }

        // --- Lógica por Valor Repetido ---
        val highSpeedValue = 9000 // 900 km/h 
        
        // A. Se houver 5 valores de 9000 em sequência
        val limitFiveValues = valueBuffer.size - 4
        // Runs of five are checked across the whole buffer before runs of four, so a run of five
        // anywhere wins over an earlier run of four.
        for (i in 0 until limitFiveValues) {
            val slice = valueBuffer.sliceArray(i until i + 5)
            if (slice.all { it == highSpeedValue }) {
                // Usa o valor imediatamente anterior à repetição
                // A run that starts at index 0 has no value before it, so index 0 itself, a 9000,
                // is used.
                val speedFallbackIndex = if (i >= 1) i - 1 else 0
                val speedRawFallback = valueBuffer[speedFallbackIndex]
                
                // Computar a posição absoluta do valor de fallback
                val absoluteFallbackPos = startValuesPos + (speedFallbackIndex * 2)
                
                return SpeedResult(speedRawFallback / 10.0, absoluteFallbackPos)
            }
        }
        
        // B. Quatro valores de 9000 em sequência
        val limitFourValues = valueBuffer.size - 3
        for (i in 0 until limitFourValues) {
            val slice = valueBuffer.sliceArray(i until i + 4)
            if (slice.all { it == highSpeedValue }) {
                // Usa o valor duas posições antes da repetição
                // Here the value two slots before the run is used. Runs starting at index 0 or 1
                // fall back to index 0.
                val speedFallbackIndex = if (i >= 2) i - 2 else 0
                val speedRawFallback = valueBuffer[speedFallbackIndex]

                // Computar a posição absoluta do valor de fallback
                val absoluteFallbackPos = startValuesPos + (speedFallbackIndex * 2)

                return SpeedResult(speedRawFallback / 10.0, absoluteFallbackPos)
            }
        }
        
        return null
    }

    /**
     * Atualiza o valor de velocidade máxima no arquivo.
     * O valor de velocidade é calculado multiplicando o valor em km/h por 10,
     * e escrito de volta no arquivo em Big Endian.
     */
    fun updateSpeedValue(fileData: ByteArray, newSpeed: Double, valuePos: Int): ByteArray {
        // This uses the same tenths encoding as reading: 95.7 km/h stores 957. The value is
        // truncated, clamped to 0..65535 and written to a copy.
        val storedValue = (newSpeed * 10).toInt().coerceIn(0, 65535)
        val modified = fileData.copyOf()
        
        // A posição de escrita (valuePos) deve estar correta para o algoritmo em uso.
        modified.writeShortBigEndian(valuePos, storedValue) 
        return modified
    }
}
