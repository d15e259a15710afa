/*
 * Fetches the file catalog over HTTP and turns its JSON into CatalogFileRecord values. loadCatalog
 * runs on the IO dispatcher and optionally sends a bearer token. It turns a non-2xx status, an
 * explicit non-success "status" field or any thrown exception into a logged NetworkResult.Error.
 * On success, extractCatalogItems finds the item objects wherever the payload nests them, and
 * toCatalogFileRecord maps each one by trying several alternative key names through stringValue
 * and intValue.
 */
package data.remote

import core.error.AppError
import core.error.AppErrorCode
import core.network.ActionLogRepository
import core.network.NetworkHandler
import core.network.NetworkResult
import core.network.SharedHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class FilesCatalogRepository(
    private val httpClient: HttpClient = SharedHttpClient.client,
    private val catalogEndpoint: String = "/api/v1/files/catalog"
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun loadCatalog(authToken: String? = null): NetworkResult<List<CatalogFileRecord>> = withContext(Dispatchers.IO) {
        try {
            val response = httpClient.get(buildBackendUrl(catalogEndpoint)) {
                // A null or blank token sends the request with no Authorization header at all.
                authToken?.takeIf { it.isNotBlank() }?.let { token ->
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            // The body is read before the status check so that a failed response can carry its
            // text in the error.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                // For example, a 500 with an empty body gives the technical message "HTTP 500: "
                // followed by the status description.
                val error = AppError(
                    code = AppErrorCode.SERVER_ERROR,
                    userMessage = "Unable to load file catalog.",
                    technicalMessage = "HTTP ${response.status.value}: ${body.ifBlank { response.status.description }}"
                )
                ActionLogRepository.log(error)
                return@withContext NetworkResult.Error(error)
            }

            // A body that is not valid JSON throws here, and the generic catch below turns it into
            // an error.
            val root = Json.parseToJsonElement(body)
            // The status is lowercased, so "SUCCESS" passes; a missing field or a non-object root
            // also passes.
            val statusText = root.asJsonObjectOrNull()
                ?.stringValue("status")
                ?.lowercase()
            // Only an explicit, non-success status is treated as a failure.
            if (!statusText.isNullOrBlank() && statusText != "success") {
                // The user message is the first non-blank value of "message", then "error", then a
                // fixed fallback text.
                val message = root.asJsonObjectOrNull()?.stringValue("message")?.ifBlank { null }
                    ?: root.asJsonObjectOrNull()?.stringValue("error")?.ifBlank { null }
                    ?: "Unable to load file catalog."
                val error = AppError(
                    code = AppErrorCode.SERVER_ERROR,
                    userMessage = message,
                    technicalMessage = body
                )
                ActionLogRepository.log(error)
                return@withContext NetworkResult.Error(error)
            }

            // Each item is mapped inside runCatching, so an item whose mapping throws is dropped
            // and the rest still load.
            val records = extractCatalogItems(root).mapNotNull { item ->
                runCatching { item.toCatalogFileRecord() }.getOrNull()
            }
            NetworkResult.Success(records)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            val error = NetworkHandler.fromThrowable(throwable)
            ActionLogRepository.log(error)
            NetworkResult.Error(error)
        }
    }

    private fun JsonObject.toCatalogFileRecord(): CatalogFileRecord {
        // When neither key holds an integer the id is 0, so a nameless item is then called
        // "file-0".
        val fileId = intValue("file_id", "id")
        val fileName = stringValue("file_name", "name", "title", "display_name").ifBlank { "file-$fileId" }
        val downloadUrl = stringValue("download_url", "url", "downloadUri").ifBlank { null }
        val expectedSha = stringValue("expected_sha256", "sha256", "hash").ifBlank { null }
        // Missing, zero or negative costs become 1; for example, "cost": "0" gives a token cost of
        // 1.
        val tokenCost = intValue("token_cost", "cost", "price", "tokenPrice").takeIf { it > 0 } ?: 1
        val brand = inferCarBrand()
        val ecuName = stringValue("generation", "ecu_name", "ecu", "module", "family", "platform").ifBlank { "Unknown ECU" }
        val fuel = fuelType()
        // Metadata keeps every key of the item: primitives as their plain content and nested
        // values as JSON text.
        val metadata = entries.associate { (key, value) ->
            key to value.asMetadataString()
        }

        return CatalogFileRecord(
            fileId = fileId,
            fileName = fileName,
            downloadUrl = downloadUrl,
            expectedSha256 = expectedSha,
            tokenCost = tokenCost,
            carBrand = brand,
            ecuName = ecuName,
            fuelType = fuel,
            metadata = metadata,
            rawJsonObject = this
        )
    }

    // Prefers well-known container keys, then falls back to searching all nested values.
    private fun extractCatalogItems(element: JsonElement): List<JsonObject> {
        return when (element) {
            is JsonArray -> element.mapNotNull { it as? JsonObject }
            is JsonObject -> {
                // Keys are tried in this order, and a key whose value yields no objects falls
                // through to the next key.
                val directKeys = listOf("files", "catalog", "items", "data", "results", "downloads")
                directKeys.firstNotNullOfOrNull { key ->
                    element[key]?.let { candidate ->
                        val parsed = extractCatalogItems(candidate)
                        if (parsed.isNotEmpty()) parsed else null
                    }
                }.orEmpty().ifEmpty {
                    // With no usable direct key, every value is searched recursively and the
                    // results are joined; for example, {"payload":[{...}]} still yields its
                    // objects.
                    element.values.flatMap { extractCatalogItems(it) }
                }
            }
            else -> emptyList()
        }
    }

    private fun JsonObject.stringValue(vararg keys: String): String {
        for (key in keys) {
            // Absent keys are skipped, and so are present keys whose cleaned value is blank, so
            // {"name":" ","title":"A"} yields "A".
            val raw = this[key] ?: continue
            val value = when (raw) {
                is JsonPrimitive -> raw.content
                else -> raw.toString()
            }
            // Quote characters at both ends are stripped from the text.
            val cleaned = value.trim('"')
            if (cleaned.isNotBlank()) return cleaned
        }
        // An empty string means that none of the keys gave a non-blank value.
        return ""
    }

    private fun JsonObject.intValue(vararg keys: String): Int {
        for (key in keys) {
            val raw = this[key] ?: continue
            // Calling jsonPrimitive on an object or array value throws, which makes runCatching in
            // loadCatalog drop the item.
            val value = raw.jsonPrimitive.content.trim().toIntOrNull()
                ?: raw.toString().trim('"').toIntOrNull()
            if (value != null) return value
        }
        return 0
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = this as? JsonObject

    private fun JsonElement.asMetadataString(): String {
        return when (this) {
            is JsonPrimitive -> content
            else -> toString()
        }
    }

    private fun JsonObject.inferCarBrand(): String {
        val explicit = stringValue("car_name", "car", "make", "brand", "vehicle_make")
        // An explicit brand wins unless it reads "unknown" in any case; otherwise the brand is
        // inferred from the same ECU keys used for ecuName.
        if (explicit.isNotBlank() && !explicit.equals("unknown", ignoreCase = true)) return explicit

        val generation = stringValue("generation", "ecu_name", "ecu", "module", "family", "platform")
            .trim()
            .uppercase()
        return when {
            // The checks run top to bottom and the first match wins.
            generation.startsWith("GEN") -> "Toyota"
            generation.contains("TOYOTA") -> "Toyota"
            generation.contains("PATROL") -> "Toyota"
            generation.contains("DODGE") -> "Dodge"
            generation.contains("JEEP") -> "Jeep"
            generation.contains("CHRYSLER") -> "Chrysler"
            else -> "Unknown"
        }
    }

    private fun JsonObject.fuelType(): OriginalFuelType {
        // Matching is by substring on the lowercased value, so "Turbo Diesel" maps to DIESEL.
        val raw = stringValue("fuel_type", "fuel type", "fuelType", "fuel").lowercase()
        return when {
            "diesel" in raw || "diseal" in raw -> OriginalFuelType.DIESEL
            "patrol" in raw || "petrol" in raw -> OriginalFuelType.PATROL
            raw.isBlank() -> OriginalFuelType.UNKNOWN
            else -> OriginalFuelType.UNKNOWN
        }
    }
}
