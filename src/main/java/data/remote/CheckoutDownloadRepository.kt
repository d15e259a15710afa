/*
 * Posts a checkout for a user's file ids, then downloads each returned file, saves it to disk and
 * reports progress along the way. checkoutAndDownload runs the flow on Dispatchers.IO.
 * postCheckout sends the request and decodes a CheckoutResponse. Then, for each item in response
 * order, downloadBinaryPayload fetches the bytes and toLocalFileName reduces the name before
 * saveBinaryFileToDisk writes the file. Helper failures surface as IllegalStateException and the
 * caller turns them into NetworkResult.Error with an AppError, while cancellation is rethrown.
 * Progress flows only through emitProgress into the downloadProgress StateFlow and an optional
 * callback, and every error path resets it to 0.
 */
package data.remote

import core.error.AppError
import core.error.AppErrorCode
import core.network.ActionLogRepository
import core.network.NetworkHandler
import core.network.NetworkResult
import core.network.SharedHttpClient
import core.network.createExternalHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException
import storage.saveBinaryFileToDisk

/**
 * Default path for the checkout POST; it is passed through buildBackendUrl, and another endpoint
 * can be injected through the constructor.
 */
private const val DEFAULT_CHECKOUT_PATH = "/api/v1/cart/checkout"

/**
 * httpClient carries the checkout call and backend-relative downloads with the bearer token;
 * downloadHttpClient is used only for absolute http/https download URLs.
 */
class CheckoutDownloadRepository(
    private val httpClient: HttpClient = SharedHttpClient.client,
    private val downloadHttpClient: HttpClient = createExternalHttpClient(),
    private val checkoutEndpoint: String = DEFAULT_CHECKOUT_PATH
) {
    /**
     * Unknown keys in the checkout response are ignored, so extra backend fields don't make
     * decoding fail; other settings are copied from Json.Default.
     */
    private val json = Json(from = Json.Default) {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Holds the last bounded progress value in 0..1 and is shared by every call made on this
     * instance.
     */
    private val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()

    /**
     * Returns Success with the decoded response and the saved files, or Error carrying an
     * AppError; only coroutine cancellation escapes as an exception.
     */
    suspend fun checkoutAndDownload(
        userId: Int,
        fileIds: List<Int>,
        authToken: String? = null,
        saveDirectoryPath: String? = null,
        onProgress: ((Float) -> Unit)? = null
    ): NetworkResult<CheckoutDownloadResult> = withContext(Dispatchers.IO) {
        try {
            logEvent(
                "Checkout request start",
                detail = "userId=$userId fileCount=${fileIds.size} endpoint=$checkoutEndpoint"
            )
            // Resets progress before any network work so observers don't keep seeing the previous
            // call's final value.
            emitProgress(0f, onProgress)
            val checkoutResponse = postCheckout(
                request = CheckoutRequest(userId = userId, fileIds = fileIds),
                authToken = authToken
            )
            logEvent(
                "Checkout request success",
                detail = "status=${checkoutResponse.status} deducted=${checkoutResponse.totalDeducted} downloads=${checkoutResponse.downloads.size}"
            )
            // An HTTP success can still carry a non-success status field; any value other than
            // "success" (case ignored) ends the call before any download starts.
            if (!checkoutResponse.status.equals("success", ignoreCase = true)) {
                val error = AppError(
                    code = AppErrorCode.UNKNOWN,
                    userMessage = "Checkout failed.",
                    technicalMessage = "Unexpected checkout status: ${checkoutResponse.status}"
                )
                ActionLogRepository.log(error)
                emitProgress(0f, onProgress)
                return@withContext NetworkResult.Error(error)
            }
            val totalFiles = checkoutResponse.downloads.size
            val savedFiles = mutableListOf<CheckoutSavedFile>()
            // With no downloads, progress jumps straight to 1 and the result carries an empty
            // saved-file list.
            if (totalFiles == 0) {
                emitProgress(1f, onProgress)
                return@withContext NetworkResult.Success(
                    CheckoutDownloadResult(
                        checkoutResponse = checkoutResponse,
                        savedFiles = emptyList()
                    )
                )
            }
            // Files are fetched and saved one at a time in response order; the first failure
            // aborts the loop and the call returns Error, so files already handled are not listed
            // in any result.
            checkoutResponse.downloads.forEachIndexed { index, downloadItem ->
                logEvent(
                    "Download start",
                    detail = "fileId=${downloadItem.fileId} fileName=${downloadItem.fileName} index=${index + 1}/$totalFiles"
                )
                val bytes = downloadBinaryPayload(
                    item = downloadItem,
                    fileIndex = index,
                    totalFiles = totalFiles,
                    authToken = authToken,
                    onProgress = onProgress
                )
                logEvent(
                    "Download body received",
                    detail = "fileId=${downloadItem.fileId} fileName=${downloadItem.fileName} byteCount=${bytes.size}"
                )

                // A name rejected by toLocalFileName throws IllegalStateException here, which the
                // catch below reports as SERVER_ERROR.
                val localFileName = toLocalFileName(downloadItem.fileName)
                saveBinaryFileToDisk(
                    fileName = localFileName,
                    bytes = bytes,
                    targetDirectoryPath = saveDirectoryPath
                )

                savedFiles += CheckoutSavedFile(
                    fileId = downloadItem.fileId,
                    fileName = localFileName
                )
                logEvent(
                    "Download success",
                    detail = "fileId=${downloadItem.fileId} fileName=${downloadItem.fileName} savedPath=Desktop/ZTuneDownloads"
                )

                // Example: with 3 downloads, finishing index 1 gives 2/3 ≈ 0.667; this repeats the
                // value downloadBinaryPayload already emitted, now after the file is saved.
                val fileProgress = (index + 1).toFloat() / totalFiles.toFloat()
                emitProgress(fileProgress.coerceIn(0f, 1f), onProgress)
            }
            emitProgress(1f, onProgress)
            NetworkResult.Success(
                CheckoutDownloadResult(
                    checkoutResponse = checkoutResponse,
                    savedFiles = savedFiles.toList()
                )
            )
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // failure; this catch must stay ahead of the Throwable catch.
            throw cancelled
        } catch (timeout: HttpRequestTimeoutException) {
            // Request timeouts map to NETWORK_TIMEOUT here, because this catch comes before the
            // general one that would hand them to NetworkHandler.
            val error = AppError(
                code = AppErrorCode.NETWORK_TIMEOUT,
                userMessage = "Checkout timed out.",
                technicalMessage = timeout.message
            )
            ActionLogRepository.log(error)
            logEvent(
                "Checkout request failed",
                detail = timeout.stackTraceToString(),
                httpStatusCode = error.httpStatusCode
            )
            emitProgress(0f, onProgress)
            NetworkResult.Error(error)
        } catch (error: Throwable) {
            // The helpers throw IllegalStateException on non-success paths and from
            // toLocalFileName. The message is the backend's error text or a built HTTP summary, so
            // it is shown to the user as is; a blank message falls back to a generic line.
            if (error is IllegalStateException) {
                val precise = error.message?.takeIf { it.isNotBlank() }
                    ?: "The server rejected the checkout request."
                val appError = AppError(
                    code = AppErrorCode.SERVER_ERROR,
                    userMessage = precise,
                    technicalMessage = error.message
                )
                ActionLogRepository.log(appError)
                logEvent(
                    "Checkout request failed",
                    detail = error.stackTraceToString(),
                    httpStatusCode = appError.httpStatusCode
                )
                emitProgress(0f, onProgress)
                return@withContext NetworkResult.Error(appError)
            }

            // Any other failure is classified by NetworkHandler.fromThrowable.
            val appError = NetworkHandler.fromThrowable(error)
            ActionLogRepository.log(appError)
            logEvent(
                "Checkout request failed",
                detail = error.stackTraceToString(),
                httpStatusCode = appError.httpStatusCode
            )
            emitProgress(0f, onProgress)
            NetworkResult.Error(appError)
        }
    }

    /**
     * Throws IllegalStateException on any non-2xx status; if a 2xx body fails to decode, the
     * serializer's exception propagates.
     */
    private suspend fun postCheckout(
        request: CheckoutRequest,
        authToken: String?
    ): CheckoutResponse {
        val response = httpClient.post(buildBackendUrl(checkoutEndpoint)) {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // A null or blank token sends the request with no Authorization header.
            if (!authToken.isNullOrBlank()) {
                header(HttpHeaders.Authorization, "Bearer $authToken")
            }
            setBody(request)
        }
        logEvent(
            "Checkout HTTP response received",
            detail = "status=${response.status.value} ${response.status.description}"
        )
        if (response.status.isSuccess()) {
            val body = response.bodyAsText()
            // The size is measured on the decoded text re-encoded as UTF-8 and is used only for
            // logging.
            val byteCount = body.toByteArray(Charsets.UTF_8).size
            logEvent("Checkout response body read", detail = "byteCount=$byteCount")
            logEvent("Checkout parsing start", detail = "responseType=CheckoutResponse")
            return json.decodeFromString<CheckoutResponse>(body).also {
                logEvent(
                    "Checkout parsing end",
                    detail = "downloads=${it.downloads.size} totalDeducted=${it.totalDeducted}"
                )
            }
        }
        // Non-success status: prefer the backend's error message, else the raw body or status text
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        val byteCount = body.toByteArray(Charsets.UTF_8).size
        logEvent("Checkout non-success body read", detail = "byteCount=$byteCount")
        val backendMessage = parseBackendErrorMessage(body)

        // parseBackendErrorMessage returns the raw body whenever it isn't blank, so this HTTP
        // fallback text appears only for an empty body, e.g. "Checkout request failed with HTTP
        // 502: Bad Gateway".
        throw IllegalStateException(
            backendMessage
                ?: "Checkout request failed with HTTP ${response.status.value}: ${body.ifBlank { response.status.description }}"
        )
    }

    private suspend fun downloadBinaryPayload(
        item: CheckoutDownloadItem,
        fileIndex: Int,
        totalFiles: Int,
        authToken: String?,
        onProgress: ((Float) -> Unit)?
    ): ByteArray {
        // Absolute http/https URLs go to downloadHttpClient with no bearer token; anything else is
        // treated as a backend path and sent through httpClient with the token.
        val isDirectUrl =
            item.downloadUrl.startsWith("http://") || item.downloadUrl.startsWith("https://")
        val activeClient = if (isDirectUrl) downloadHttpClient else httpClient

        val response = activeClient.get(buildBackendUrl(item.downloadUrl)) {
            accept(ContentType.Application.OctetStream)
            if (!isDirectUrl && !authToken.isNullOrBlank()) {
                header(HttpHeaders.Authorization, "Bearer $authToken")
            }
        }
        if (response.status.isSuccess()) {
            // The whole body is read into memory before the caller writes the file.
            val bytes = response.body<ByteArray>()
            // Progress counts whole files only, so bytes arriving within one download don't move
            // it.
            val fileProgress = (fileIndex + 1).toFloat() / totalFiles.toFloat()
            emitProgress(fileProgress.coerceIn(0f, 1f), onProgress)
            return bytes
        }
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        val backendMessage = parseBackendErrorMessage(body)

        throw IllegalStateException(
            backendMessage
                ?: "Download failed for fileId=${item.fileId} with HTTP ${response.status.value}: ${body.ifBlank { response.status.description }}"
        )
    }

    /**
     * Keeps only the last segment after either / or \ so the saved name has no directory part,
     * e.g. "albums/x/song.mp3" becomes "song.mp3". A blank result, ".", ".." or a name containing
     * NUL fails the check.
     */
    private fun toLocalFileName(rawName: String): String {
        val name = rawName.substringAfterLast('/').substringAfterLast('\\')
        check(name.isNotBlank() && name != "." && name != ".." && '\u0000' !in name) {
            "Invalid file name in checkout response: $rawName"
        }
        return name
    }

    private fun emitProgress(value: Float, onProgress: ((Float) -> Unit)?) {
        // Clamps every value to 0..1 so the flow and the callback always agree; the callback runs
        // in the caller's IO context.
        val bounded = value.coerceIn(0f, 1f)
        _downloadProgress.value = bounded
        onProgress?.invoke(bounded)
    }

    private fun logEvent(message: String, detail: String? = null, httpStatusCode: Int? = null) {
        ActionLogRepository.logMessage(
            message = message,
            detail = detail,
            httpStatusCode = httpStatusCode
        )
    }

    /**
     * Returns null only for a blank body. In a JSON object it looks for message, then error,
     * detail and reason. A field that isn't a primitive, or a body that isn't JSON, makes the
     * parse yield null, and the trimmed raw body is returned instead. For example, {"error":"Out
     * of credits"} gives "Out of credits", while an HTML page comes back as its text.
     */
    private fun parseBackendErrorMessage(body: String): String? {
        val raw = body.trim()
        if (raw.isBlank()) return null
        val parsed = runCatching {
            val tree = kotlinx.serialization.json.Json.parseToJsonElement(raw)
            if (tree is kotlinx.serialization.json.JsonObject) {
                tree["message"]?.jsonPrimitive?.content
                    ?: tree["error"]?.jsonPrimitive?.content
                    ?: tree["detail"]?.jsonPrimitive?.content
                    ?: tree["reason"]?.jsonPrimitive?.content
            } else {
                null
            }
        }.getOrNull()
        if (!parsed.isNullOrBlank()) return parsed
        return raw
    }
}
