package data.remote

import kotlinx.serialization.json.JsonObject

/**
 * One catalog entry as FilesCatalogRepository reads it, with the item's raw JSON kept beside it.
 */
data class CatalogFileRecord(
    val fileId: Int,
    val fileName: String,
    val downloadUrl: String?,
    val expectedSha256: String?,
    val tokenCost: Int,
    val carBrand: String,
    val ecuName: String,
    val fuelType: OriginalFuelType,
    val metadata: Map<String, String>,
    val rawJsonObject: JsonObject
)
