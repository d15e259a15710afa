package security

/**
 * Compile-time debug flag to control verbose logging.
 */
const val DEBUG_LOGGING = false
