package backend

// Temperature values and the word index they start at
data class TemperatureResult(
    val values: IntArray,
    val startIndex: Int
)
