/*
 * Holds one shared Medg17Signatures value, built from two integer lists and the number 100.
 */
package ecu

object KiaHyundai {
    val medg17_9_8_signatures = Medg17Signatures(
        listOf(1574, 1573),
        listOf(0x0F, 0xFFFF, 0x00, 0xFF01, 0x2828),
        100
    )
}
