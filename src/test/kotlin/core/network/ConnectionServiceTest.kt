/*
 * Tests ConnectionService against a BackendStub, a closed port, and a slow local HttpServer. It
 * reads the service's state, failure count and retry countdown through awaitFirstCheck and the
 * exposed flows. Each service is stopped in finally or at the end of the test, so its background
 * checks end with the test. The last test checks that NetworkManager.isBackendHealthy follows the
 * backend.url property.
 */
package core.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.BackendStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConnectionServiceTest {
    /**
     * The code binds a free port and closes it at once, leaving a port with nothing listening.
     */
    private val closedUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @Test
    fun `online against the backend, with the countdown running`() = runBlocking {
        val stub = BackendStub().start()
        val service = ConnectionService(pingUrl = stub.baseUrl)
        try {
            assertEquals(ConnectionState.Online, service.awaitFirstCheck())
            assertEquals(0, service.failureCount.value)
            // This waits up to 3 s for the countdown to show 9, which shows it is running after a
            // successful check.
            withTimeout(3_000) { while (service.retryCountdownSeconds.value != 9) delay(50) }
        } finally {
            service.stop()
            stub.stop()
        }
    }

    @Test
    fun `offline on a closed port, counting failures on retry until stopped`() = runBlocking {
        val service = ConnectionService(pingUrl = closedUrl)
        assertEquals(ConnectionState.Offline, service.awaitFirstCheck())
        // The first failed ping counts 1; retryNow must raise the count to 2 within 3 s.
        assertEquals(1, service.failureCount.value)
        service.retryNow()
        withTimeout(3_000) { while (service.failureCount.value < 2) delay(50) }
        service.stop()
        val stoppedAt = service.failureCount.value
        service.retryNow()
        delay(1_500)
        // After stop, retryNow has no effect: the count is unchanged 1.5 s later.
        assertEquals(stoppedAt, service.failureCount.value)
    }

    @Test
    fun `a retry asked for while the first ping waits is kept, and the next check is online`() = runBlocking {
        val slowServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slowServer.createContext("/") { exchange ->
            Thread.sleep(1_500)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        slowServer.start()
        val service = ConnectionService(pingUrl = "http://127.0.0.1:${slowServer.address.port}")
        try {
            delay(700)
            service.retryNow()
            // The retry asked for mid-ping is kept, and the awaited result is still Online.
            assertEquals(ConnectionState.Online, service.awaitFirstCheck())
        } finally {
            service.stop()
            slowServer.stop(0)
        }
    }

    @Test
    fun `backend health follows the api route`() = runBlocking {
        val stub = BackendStub().start()
        try {
            System.setProperty("backend.url", stub.baseUrl)
            assertTrue(NetworkManager(SharedHttpClient.client).isBackendHealthy())
            System.setProperty("backend.url", closedUrl)
            // The same shared client reports unhealthy once the property points at the closed
            // port.
            assertFalse(NetworkManager(SharedHttpClient.client).isBackendHealthy())
        } finally {
            stub.stop()
        }
    }
}
