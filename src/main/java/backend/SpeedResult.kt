package backend

// Speed value with its position
data class SpeedResult(
    val speed: Double,
    val position: Int
)
