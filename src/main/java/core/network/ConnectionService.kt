/*
 * Polls a URL over HTTP in an endless loop and publishes the results as state flows: connection
 * state, seconds until the next check, and consecutive failures. Each cycle launches one ping
 * coroutine and waits for it. It then counts down second by second, and a retry request ends the
 * countdown early. The first ping to finish completes a deferred that awaitFirstCheck waits on.
 */
package core.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Checks backend reachability on a fixed cadence and surfaces a lightweight
 * connection status.
 */
class ConnectionService(
    private val httpClient: HttpClient = SharedHttpClient.client,
    private val pingUrl: String = DEFAULT_PING_URL,
    private val intervalMillis: Long = 10_000,
    private val requestTimeoutMillis: Long = 5_000
) {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so the loop and later pings
     * outlive one failing ping.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A retry is kept until the next countdown takes it, even when asked for during a check; a
     * second retry before the first is taken merges with it.
     */
    private val retryRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Completed by the first ping that reaches a result. A cancelled ping never completes it.
     */
    private val firstResolution = CompletableDeferred<Unit>()

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Checking)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Counted in whole seconds, truncated: 10_000 gives 10, while anything under 1_000 gives 0.
     */
    private val _retryCountdownSeconds = MutableStateFlow((intervalMillis / 1000).toInt())
    val retryCountdownSeconds: StateFlow<Int> = _retryCountdownSeconds.asStateFlow()

    /**
     * Counts non-Online results in a row. An Online result resets it to 0.
     */
    private val _failureCount = MutableStateFlow(0)
    val failureCount: StateFlow<Int> = _failureCount.asStateFlow()

    private var loopJob: Job? = null
    private var pingJob: Job? = null

    init {
        start()
    }

    fun start() {
        // Prevents a second loop from starting. Because stop clears this field, start can run
        // again afterwards.
        if (loopJob != null) return

        loopJob = scope.launch {
            while (true) {
                runConnectivityCheck()
                waitForNextCycle()
            }
        }
    }

    suspend fun awaitFirstCheck(timeoutMillis: Long = 8_000): ConnectionState {
        withTimeoutOrNull(timeoutMillis) { firstResolution.await() }
        // Only a state that is still Checking is forced to Offline, so a result published just
        // after the timeout is kept.
        if (!firstResolution.isCompleted && _connectionState.value == ConnectionState.Checking) {
            _connectionState.value = ConnectionState.Offline
        }
        return _connectionState.value
    }

    fun retryNow() {
        // Cancelling the ping lets the loop's join return at once. The queued retry then ends the
        // next countdown within its first second.
        pingJob?.cancel()
        retryRequests.trySend(Unit)
    }

    fun stop() {
        loopJob?.cancel()
        pingJob?.cancel()
        loopJob = null
        pingJob = null
    }

    private suspend fun waitForNextCycle() {
        // With a count of 0 the loop is skipped and checks run back to back. With 3, the flow
        // shows 3, 2, 1, one value per second.
        var remainingSeconds = (intervalMillis / 1000).toInt()
        while (remainingSeconds > 0) {
            _retryCountdownSeconds.value = remainingSeconds
            val retried = withTimeoutOrNull(1_000) {
                retryRequests.receive()
            } != null

            if (retried) {
                // Resets the countdown to its full value before the next check starts.
                _retryCountdownSeconds.value = (intervalMillis / 1000).toInt()
                return
            }

            remainingSeconds--
        }
    }

    private suspend fun runConnectivityCheck() {
        // Waits until any earlier ping has ended before launching a new one.
        pingJob?.cancelAndJoin()
        pingJob = scope.launch {
            val nextState = try {
                val response = httpClient.get(pingUrl) {
                    timeout { requestTimeoutMillis = this@ConnectionService.requestTimeoutMillis }
                }
                if (response.status.value in 100..599) ConnectionState.Online else ConnectionState.Offline
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled ping leaves the state, the failure count and the
                // first-check signal untouched.
                throw e
            } catch (e: HttpRequestTimeoutException) {
                ConnectionState.Offline
            } catch (e: ResponseException) {
                ConnectionState.Offline
            } catch (e: IOException) {
                ConnectionState.Offline
            } catch (e: Throwable) {
                val message = e.message.orEmpty().lowercase()
                when {
                    "timeout" in message -> ConnectionState.Offline
                    "unresolved" in message -> ConnectionState.Offline
                    "network is unreachable" in message -> ConnectionState.Offline
                    else -> ConnectionState.Offline
                }
            }

            _connectionState.value = nextState

            if (nextState == ConnectionState.Online) {
                _failureCount.value = 0
            } else {
                _failureCount.value += 1
            }
            if (!firstResolution.isCompleted) {
                firstResolution.complete(Unit)
            }
        }
        // Joining makes each check finish, or be cancelled, before the countdown begins.
        pingJob?.join()
    }

    private companion object {
        const val DEFAULT_PING_URL = "https://backend.example"
    }
}
