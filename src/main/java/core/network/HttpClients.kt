package core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * OkHttp-backed client whose TLS comes from CertificatePinner.kt, with JSON bodies and timeouts.
 */
fun createPinnedHttpClient(): HttpClient = HttpClient(OkHttp) {
    engine {
        // Every socket of this client uses the factory and trust manager from
        // CertificatePinner.kt.
        config { sslSocketFactory(buildDefaultSSLSocketFactory(), buildDefaultTrustManager()) }
    }
    // Fields the models don't declare are skipped instead of failing the decode.
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    // Installed with no defaults, so only requests that set a timeout get one.
    install(HttpTimeout)
}

/**
 * Client for absolute download URLs on other hosts; callers never send it the bearer token.
 */
fun createExternalHttpClient(): HttpClient = createPinnedHttpClient()

object SharedHttpClient {
    // Built on first use, then shared by every caller.
    val client: HttpClient by lazy { createPinnedHttpClient() }
}
