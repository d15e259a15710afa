package updater

/**
 * Sealed interface for updater state machine.
 */
sealed interface UpdateState {
    /** Initial/idle state — no update activity */
    data object Idle : UpdateState
    /** Checking for updates */
    data object Checking : UpdateState
    /** New version available */
    data class Available(val info: VersionInfo) : UpdateState
    /** Downloading the update */
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long?) : UpdateState {
        val progressFraction: Float? = totalBytes?.let {
            // An unknown or zero total gives null rather than dividing by zero; 50 of 200 bytes
            // gives 0.25, and overshoot is clamped to 1.
            if (it > 0) (downloadedBytes.toDouble() / it).toFloat().coerceIn(0f, 1f) else null
        }
    }
    /** Verifying the download */
    data object Verifying : UpdateState
    /** Applying the update */
    data object Applying : UpdateState
    /** Update applied */
    data object Complete : UpdateState
    /** Error occurred during update */
    data class Failed(val message: String, val isRetryable: Boolean = true) : UpdateState
}
