package ecu

object Medg17DtcOffApplier {

    // Zeroes the byte at each given PATH offset
    fun apply(binData: ByteArray, pathOffsets: Set<Int>): ByteArray {
        // An empty selection throws instead of returning an unchanged copy.
        if (pathOffsets.isEmpty()) {
            throw IllegalArgumentException("No DTC rows selected for DTC off.")
        }

        // Every patch goes into a copy, so binData is never changed, and a bad offset throws
        // before anything is returned.
        val patched = binData.copyOf()
        pathOffsets.forEach { pathOffset ->
            if (pathOffset !in patched.indices) {
                throw IllegalArgumentException("Invalid PATH offset=$pathOffset for BIN size=${patched.size}.")
            }
            patched[pathOffset] = 0
        }
        return patched
    }

    // MEDG17.9.8 variant with address resolution
    // entries: all known DtcEntry items
    // selectedOffsets: the pathOffset values that were selected for patching
    fun apply(binData: ByteArray, entries: List<DtcEntry>, selectedOffsets: Set<Int>): ByteArray {
        if (selectedOffsets.isEmpty()) {
            throw IllegalArgumentException("No DTC rows selected for DTC off.")
        }

        // Find entries that match the selected path offsets
        val matchingEntries = entries.filter { selectedOffsets.contains(it.pathOffset) }
        if (matchingEntries.isEmpty()) {
            throw IllegalArgumentException("Selected DTC rows not found for MEDG17.9.8.")
        }

        val patched = binData.copyOf()
        matchingEntries.forEach { entry ->
            // Use pathAddress if available, otherwise pathOffset as fallback
            val targetAddress = entry.pathAddress ?: entry.pathOffset
            if (targetAddress in patched.indices) {
                patched[targetAddress] = 0
            } else {
                throw IllegalArgumentException("Invalid PATH offset=$targetAddress for BIN size=${patched.size}.")
            }
        }

        return patched
    }
}
