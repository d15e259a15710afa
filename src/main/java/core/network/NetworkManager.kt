package core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.isSuccess

/**
 * Reports whether the backend answers, independent of device connectivity.
 */
class NetworkManager(private val client: HttpClient) {
    
    /**
     * Checks if the backend is reachable.
     * Returns true if the /api endpoint returns a successful response.
     */
    suspend fun isBackendHealthy(): Boolean {
        // Any exception, including unreachable host, counts as unhealthy instead of propagating.
        return try {
            // Hit a simple endpoint to verify server connectivity
            val response = client.get(System.getProperty("backend.url")?.let { "$it/api" } ?: "https://backend-service.example/api")
            // Redirects or error statuses also count as unhealthy; only 2xx passes.
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }
}
