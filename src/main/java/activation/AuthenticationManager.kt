/*
 * Handles account sign-in, registration, license activation and token-balance bookkeeping against
 * one HTTP backend, keeping the session token only in memory. Login or register must succeed
 * first, because they alone set the token that every other request sends as a Bearer header.
 * Results reach callers in two ways: as returned result values, and through two state flows that
 * observers can collect. Each network call follows the same pattern: it rethrows cancellation,
 * logs only the status or the exception class through logSafe, and turns any other failure into an
 * error value or false.
 */
package activation

import core.error.AppError
import core.error.AppErrorCode
import core.network.ActionLogRepository
import core.network.createPinnedHttpClient

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages authentication with zTune backend server
 */
class AuthenticationManager {
    
    /**
     * One client instance is created per manager and shared by every request below.
     */
    private val httpClient = createPinnedHttpClient()
    
    /**
     * This is read once, at construction, so changing the system property later does not affect an
     * existing manager; each endpoint path is appended to it.
     */
    private val backendUrl = System.getProperty("auth.backend.url") ?: "https://auth-backend.example"
    
    /**
     * The mutable flow stays private so that only this class can change the state; observers get
     * the read-only view on the next line.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState
    
    /**
     * Starts at 0 and changes only in fetchTokenBalance, on a 200 reply, and in logout, which
     * resets it to 0.
     */
    private val _tokenBalance = MutableStateFlow<Int>(0)
    val tokenBalance: StateFlow<Int> = _tokenBalance
    
    /**
     * Both fields are set only when login or register succeeds and cleared only by logout; nothing
     * here persists them.
     */
    private var currentToken: String? = null
    private var currentUser: String? = null
    
    /**
     * Login with email and password
     */
    suspend fun login(email: String, password: String): AuthResult {
        // Loading is published before the request, and every path below replaces it with Success
        // or Error, or with Idle when the caller is cancelled.
        _authState.value = AuthState.Loading
        
        return try {
            val response = httpClient.post("$backendUrl/api/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(email, password))
            }
            
            if (response.status == HttpStatusCode.OK) {
                val authResponse = response.body<AuthResponse>()
                currentToken = authResponse.token
                currentUser = email
                
                _authState.value = AuthState.Success
                AuthResult.Success(
                    message = authResponse.message,
                    token = authResponse.token,
                    requiresLicense = authResponse.requiresLicense
                )
            } else {
                logSafe(
                    message = "Login failed",
                    statusCode = response.status.value,
                    throwable = null
                )
                // If the error body cannot be parsed as ErrorResponse, the exception falls through
                // to the generic catch, and the caller sees the connection message instead.
                val error = response.body<ErrorResponse>()
                _authState.value = AuthState.Error(error.error)
                AuthResult.Error(error.error)
            }
        } catch (e: CancellationException) {
            _authState.value = AuthState.Idle
            throw e
        } catch (e: Throwable) {
            logSafe(
                message = "Login failed",
                statusCode = null,
                throwable = e
            )
            val errorMsg = "Unable to connect. Please check your internet connection."
            _authState.value = AuthState.Error(errorMsg)
            AuthResult.Error(errorMsg)
        }
    }
    
    /**
     * Register a new account
     */
    suspend fun register(email: String, password: String): AuthResult {
        // Register moves through the same Loading, Success, Error or Idle states as login.
        _authState.value = AuthState.Loading
        
        return try {
            val response = httpClient.post("$backendUrl/api/auth/register") {
                contentType(ContentType.Application.Json)
                setBody(RegisterRequest(email, password))
            }
            
            // Both 201 and 200 count as success.
            if (response.status == HttpStatusCode.Created || response.status == HttpStatusCode.OK) {
                val authResponse = response.body<AuthResponse>()
                currentToken = authResponse.token
                currentUser = email
                
                _authState.value = AuthState.Success
                AuthResult.Success(
                    message = authResponse.message,
                    token = authResponse.token,
                    requiresLicense = true
                )
            } else {
                logSafe(
                    message = "Registration failed",
                    statusCode = response.status.value,
                    throwable = null
                )
                val error = response.body<ErrorResponse>()
                _authState.value = AuthState.Error(error.error)
                AuthResult.Error(error.error)
            }
        } catch (e: CancellationException) {
            _authState.value = AuthState.Idle
            throw e
        } catch (e: Throwable) {
            logSafe(
                message = "Registration failed",
                statusCode = null,
                throwable = e
            )
            val errorMsg = "Unable to connect. Please check your internet connection."
            _authState.value = AuthState.Error(errorMsg)
            AuthResult.Error(errorMsg)
        }
    }
    
    /**
     * Activate license key for the logged-in account
     */
    suspend fun activateLicense(licenseKey: String): LicenseResult {
        // Without a prior successful login or register, this returns at once and sends no request.
        val token = currentToken ?: return LicenseResult.Error("No authentication token")
        
        return try {
            // The MAC address is looked up twice: once inside getOSFingerprint and once here for
            // the raw field, so both values come from the same first-interface rule.
            val fingerprint = getOSFingerprint()
            val macAddress = getMacAddress()
            
            val response = httpClient.post("$backendUrl/api/auth/activate-license") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $token")
                setBody(LicenseRequest(licenseKey, fingerprint, macAddress))
            }
            
            // License activation never touches authState; the outcome is reported only through the
            // returned LicenseResult.
            if (response.status == HttpStatusCode.OK) {
                val result = response.body<MessageResponse>()
                LicenseResult.Success(result.message)
            } else {
                logSafe(
                    message = "License activation failed",
                    statusCode = response.status.value,
                    throwable = null
                )
                val error = response.body<ErrorResponse>()
                LicenseResult.Error(error.error)
            }
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logSafe(
                message = "License activation failed",
                statusCode = null,
                throwable = e
            )
            LicenseResult.Error("Unable to connect. Please check your internet connection.")
        }
    }
    
    /**
     * Verify the current token with the backend
     */
    suspend fun checkSavedToken(): Boolean {
        // When there is no token this returns false without a network call. A present token is
        // accepted only if the server answers 200.
        val token = currentToken ?: return false
        return verifyToken(token)
    }
    
    /**
     * Fetch token balance for current user
     */
    suspend fun fetchTokenBalance() {
        // With no token the method returns silently, leaving tokenBalance unchanged.
        val token = currentToken ?: return
        
        try {
            val response = httpClient.get("$backendUrl/api/users/tokens/balance") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            
            if (response.status == HttpStatusCode.OK) {
                val balanceResponse = response.body<TokenBalanceResponse>()
                _tokenBalance.value = balanceResponse.tokenBalance
            } else {
                // On a non-200 reply or an exception, the previous balance stays in the flow; the
                // failure is only logged.
                logSafe(
                    message = "Token balance fetch failed",
                    statusCode = response.status.value,
                    throwable = null
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logSafe(
                message = "Token balance fetch failed",
                statusCode = null,
                throwable = e
            )
        }
    }
    
    /**
     * Deduct tokens for an operation
     * Returns true if successful, false otherwise
     */
    suspend fun deductTokens(amount: Int, description: String): Boolean {
        val token = currentToken ?: return false
        
        return try {
            val response = httpClient.post("$backendUrl/api/users/tokens/use") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(TokenUseRequest(amount, description))
            }
            
            if (response.status == HttpStatusCode.OK) {
                // Update local balance
                fetchTokenBalance()
                true
            } else {
                logSafe(
                    message = "Token deduction failed",
                    statusCode = response.status.value,
                    throwable = null
                )
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logSafe(
                message = "Token deduction failed",
                statusCode = null,
                throwable = e
            )
            false
        }
    }
    
    /**
     * Logout and clear in-memory credentials
     */
    fun logout() {
        // This only clears local state; the server is not contacted, so the token itself is not
        // revoked there.
        currentToken = null
        currentUser = null
        _authState.value = AuthState.Idle
        _tokenBalance.value = 0
    }
    
    /**
     * Get current authenticated user
     */
    fun getCurrentUser(): String? = currentUser
    
    /**
     * Get current auth token
     */
    fun getCurrentToken(): String? = currentToken
    
    private suspend fun verifyToken(token: String): Boolean {
        return try {
            val response = httpClient.get("$backendUrl/api/auth/verify") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // Any non-200 status returns false without logging; only exceptions are logged.
            response.status == HttpStatusCode.OK
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logSafe(
                message = "Token verification failed",
                statusCode = null,
                throwable = e
            )
            false
        }
    }
    
    /**
     * The four parts are joined with underscores, for example
     * "0A:1B:2C:3D:4E:5F_host1_Linux_amd64", then hashed, so the server receives a 64-character
     * hex digest rather than the raw values. A failure of the local-host lookup is not caught
     * here; it propagates to activateLicense's generic catch and becomes the connection error.
     */
    private fun getOSFingerprint(): String {
        val hostname = java.net.InetAddress.getLocalHost().hostName
        val osName = System.getProperty("os.name")
        val osArch = System.getProperty("os.arch")
        val macAddress = getMacAddress()
        
        val raw = "${macAddress}_${hostname}_${osName}_${osArch}"
        return hashSHA256(raw)
    }
    
    private fun getMacAddress(): String {
        return try {
            val networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces()
            // Picks the first interface, in enumeration order, that reports a hardware address;
            // loopback or virtual interfaces may report none and are skipped.
            val firstInterface = networkInterfaces.asSequence()
                .firstOrNull { it.hardwareAddress != null }
            
            if (firstInterface != null) {
                val mac = firstInterface.hardwareAddress
                // Each byte becomes two upper-case hex digits, and negative bytes format as
                // unsigned, so a byte of -1 prints as "FF".
                mac.joinToString(":") { "%02X".format(it) }
            } else {
                "00:00:00:00:00:00"
            }
        } catch (e: Throwable) {
            "00:00:00:00:00:00"
        }
    }
    
    /**
     * The string is encoded with the platform default charset before hashing. The 32-byte digest
     * becomes 64 lower-case hex characters.
     */
    private fun hashSHA256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun logSafe(message: String, statusCode: Int?, throwable: Throwable?) {
        // Only the status code and the exception's class name are recorded, never the exception
        // message or the request data. For example, a 401 reply gives "status=401", and an
        // IOException gives "exceptionClass=IOException".
        val detail = buildList {
            statusCode?.let { add("status=$it") }
            throwable?.let { add("exceptionClass=${it::class.simpleName ?: it.javaClass.simpleName}") }
        }.joinToString(" ")

        // Every entry is logged under AppErrorCode.UNKNOWN. When both inputs are null, the detail
        // string is blank and technicalMessage becomes null.
        ActionLogRepository.log(
            AppError(
                code = AppErrorCode.UNKNOWN,
                userMessage = message,
                technicalMessage = detail.ifBlank { null },
                httpStatusCode = statusCode
            )
        )
    }
}
