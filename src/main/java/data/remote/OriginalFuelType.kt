/*
 * Lists the fuel types a catalog record can report, including UNKNOWN.
 */
package data.remote

enum class OriginalFuelType {
    DIESEL,
    PATROL,
    UNKNOWN,
}
