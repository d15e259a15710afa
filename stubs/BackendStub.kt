// Stand-in for the backend, not the real server: a small HTTP server on 127.0.0.1 for the routes
// the library calls. Accounts, sessions and tokens live in memory; the licence server part always
// refuses; billing starts every account at 0 tokens, and only a test's own in-process call to
// grantTokens gives any. The catalog comes from catalog.json and the files beside it in files/.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class BackendStub(private val dataDir: Path = Paths.get("stubs"), port: Int = 0) {
    private class Account(val password: String) {
        var tokens = 0
        val bought = mutableSetOf<Int>()
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val catalog = Json.parseToJsonElement(Files.readString(dataDir.resolve("catalog.json"))).jsonArray
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The only way an account gets tokens: a test's own call, never a route or a setting. */
    fun grantTokens(email: String, amount: Int) {
        accounts.getValue(email).tokens += amount
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimEnd('/')
            val download = Regex("/api/v1/files/(\\d+)/download").matchEntire(path)
            when {
                path == "/api" -> send(exchange, 200, buildJsonObject { put("status", "ok") })
                path == "/api/auth/register" && exchange.requestMethod == "POST" -> register(exchange)
                path == "/api/auth/login" && exchange.requestMethod == "POST" -> login(exchange)
                path == "/api/auth/verify" -> {
                    account(exchange)
                    send(exchange, 200, buildJsonObject { put("message", "Token is valid") })
                }
                path == "/api/auth/activate-license" && exchange.requestMethod == "POST" -> {
                    account(exchange)
                    throw Refusal(403, "License key not accepted")
                }
                path == "/api/users/tokens/balance" ->
                    send(exchange, 200, buildJsonObject { put("token_balance", account(exchange).tokens) })
                path == "/api/users/tokens/use" && exchange.requestMethod == "POST" -> useTokens(exchange)
                path == "/api/v1/files/catalog" -> send(exchange, 200, buildJsonObject {
                    put("status", "success")
                    put("files", catalog)
                })
                path == "/api/v1/cart/checkout" && exchange.requestMethod == "POST" -> checkout(exchange)
                download != null -> serveFile(exchange, download.groupValues[1].toInt())
                else -> throw Refusal(404, "Not found")
            }
        } catch (refusal: Refusal) {
            send(exchange, refusal.status, buildJsonObject { put("error", refusal.message) })
        } catch (malformed: Exception) {
            send(exchange, 400, buildJsonObject { put("error", "Malformed request") })
        }
    }

    private fun register(exchange: HttpExchange) {
        val (email, password) = credentials(exchange)
        val account = Account(password)
        if (accounts.putIfAbsent(email, account) != null) throw Refusal(409, "Email already registered")
        send(exchange, 201, session(account, "Account created"))
    }

    private fun login(exchange: HttpExchange) {
        val (email, password) = credentials(exchange)
        val account = accounts[email]?.takeIf { it.password == password }
            ?: throw Refusal(401, "Invalid email or password")
        send(exchange, 200, session(account, "Logged in"))
    }

    private fun useTokens(exchange: HttpExchange) {
        val account = account(exchange)
        val amount = body(exchange).int("token_amount") ?: throw Refusal(400, "token_amount is required")
        if (amount <= 0) throw Refusal(400, "token_amount must be positive")
        if (amount > account.tokens) throw Refusal(402, "Not enough tokens")
        account.tokens -= amount
        send(exchange, 200, buildJsonObject {
            put("message", "Tokens used")
            put("token_balance", account.tokens)
        })
    }

    private fun checkout(exchange: HttpExchange) {
        val account = account(exchange)
        val fileIds = body(exchange)["file_ids"]?.jsonArray?.map { (it as JsonPrimitive).intOrNull!! }.orEmpty()
        if (fileIds.isEmpty()) throw Refusal(400, "No files selected")
        val items = fileIds.map { id -> catalogItem(id) ?: throw Refusal(404, "Unknown file id $id") }
        val total = items.sumOf { it.int("token_cost") ?: 1 }
        if (total > account.tokens) throw Refusal(402, "Not enough tokens")
        account.tokens -= total
        account.bought += fileIds
        send(exchange, 200, buildJsonObject {
            put("status", "success")
            put("total_deducted", total)
            putJsonArray("downloads") {
                items.forEach { item ->
                    val id = item.int("file_id")
                    addJsonObject {
                        put("file_id", id)
                        put("file_name", item.string("file_name"))
                        put("download_url", "/api/v1/files/$id/download")
                    }
                }
            }
        })
    }

    private fun serveFile(exchange: HttpExchange, fileId: Int) {
        if (fileId !in account(exchange).bought) throw Refusal(403, "File not purchased")
        val file = dataDir.resolve("files").resolve(catalogItem(fileId)?.string("file_name").orEmpty())
        if (!Files.isRegularFile(file)) throw Refusal(404, "File not found")
        val bytes = Files.readAllBytes(file)
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun credentials(exchange: HttpExchange): Pair<String, String> {
        val body = body(exchange)
        val email = body.string("email").orEmpty().trim()
        val password = body.string("password").orEmpty()
        if (email.isBlank() || password.isBlank()) throw Refusal(400, "Email and password are required")
        return email to password
    }

    private fun session(account: Account, message: String): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return buildJsonObject {
            put("message", message)
            put("token", token)
            put("requiresLicense", true)
        }
    }

    private fun account(exchange: HttpExchange): Account {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return token?.let { sessions[it] } ?: throw Refusal(401, "Invalid or missing token")
    }

    private fun catalogItem(fileId: Int): JsonObject? =
        catalog.filterIsInstance<JsonObject>().firstOrNull { it.int("file_id") == fileId }

    private fun body(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull

    private fun send(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Starts the stand-in on 127.0.0.1, on the port given as the first argument (default 8080). */
fun main(args: Array<String>) {
    val stub = BackendStub(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("Backend stand-in listening on ${stub.baseUrl}")
}
