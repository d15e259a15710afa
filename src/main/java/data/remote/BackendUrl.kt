package data.remote

/**
 * Joins a relative path to the files backend's base (JVM property backend.url); an absolute
 * http:// or https:// URL is returned unchanged.
 */
fun buildBackendUrl(path: String): String {
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val base = System.getProperty("backend.url") ?: "https://backend.example"
    return base.trimEnd('/') + "/" + path.trimStart('/')
}
