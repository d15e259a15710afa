/*
 * Builds a TLS socket factory trusting only the platform's default trust store, using the first
 * X509TrustManager the default factory offers.
 */
package core.network

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

fun buildDefaultTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory load the system default trust store.
    factory.init(null as KeyStore?)

    return factory.trustManagers
        .filterIsInstance<X509TrustManager>()
        .firstOrNull()
        ?: throw CertificateException("Default X509TrustManager unavailable")
}

fun buildDefaultSSLSocketFactory(): SSLSocketFactory {
    val trustManager = buildDefaultTrustManager()
    val context = SSLContext.getInstance("TLS")
    // Null key managers means no client certificate is presented.
    context.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
    return context.socketFactory
}
