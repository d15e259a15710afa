/*
 * Tests how NetworkHandler maps results, HTTP status codes and exceptions to AppError values, and
 * how ActionLogRepository records them. safeFetch wraps a block's value in Success, or turns its
 * exception into an Error whose messages also become the newest log entry. Cancellation is
 * rethrown, not mapped. ActionLogRepository is an object shared by every test, so the checks read
 * its first entry right after logging or only its cap.
 */
package core.network

import core.error.AppErrorCode
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class NetworkHandlerTest {
    @Test
    fun `safeFetch wraps the value or maps and logs the failure`() = runBlocking {
        assertEquals(NetworkResult.Success(42), NetworkHandler.safeFetch { 42 })

        val failed = NetworkHandler.safeFetch<Int> { throw IOException("socket closed") }
        val error = assertIs<NetworkResult.Error>(failed).error
        assertEquals(AppErrorCode.NETWORK_ERROR, error.code)
        assertEquals("Connection lost.", error.userMessage)
        val logged = ActionLogRepository.entries.value.first()
        // The logged entry carries the same user and technical messages as the returned error.
        assertEquals(error.userMessage to error.technicalMessage, logged.userMessage to logged.technicalMessage)

        // The cancellation passes through safeFetch instead of becoming an Error.
        assertFailsWith<CancellationException> { NetworkHandler.safeFetch<Int> { throw CancellationException("stop") } }
        // Ending with Unit makes the test body return Unit rather than the caught exception.
        Unit
    }

    @Test
    fun `status codes map to codes and user text`() {
        val notFound = NetworkHandler.fromStatusCode(404, technicalMessage = "no route")
        assertEquals(AppErrorCode.NOT_FOUND, notFound.code)
        assertEquals("Resource not found." to 404, notFound.userMessage to notFound.httpStatusCode)
        // The technical message passed in is kept as given, next to the fixed user text and the
        // status code.
        assertEquals("no route", notFound.technicalMessage)

        // Every 5xx code listed maps to SERVER_ERROR; an unlisted code such as 418 falls back to
        // UNKNOWN.
        val codes = listOf(401, 403, 429, 500, 502, 503, 504, 418).map { NetworkHandler.fromStatusCode(it).code }
        assertEquals(
            listOf(
                AppErrorCode.UNAUTHORIZED, AppErrorCode.FORBIDDEN, AppErrorCode.RATE_LIMITED, AppErrorCode.SERVER_ERROR,
                AppErrorCode.SERVER_ERROR, AppErrorCode.SERVER_ERROR, AppErrorCode.SERVER_ERROR, AppErrorCode.UNKNOWN
            ),
            codes
        )
        assertEquals("Something went wrong.", NetworkHandler.fromStatusCode(418).userMessage)
        // overrideMessage replaces the default user text for the code.
        assertEquals("Try later", NetworkHandler.fromStatusCode(401, overrideMessage = "Try later").userMessage)
    }

    @Test
    fun `thrown errors map by type and message`() {
        fun code(t: Throwable) = NetworkHandler.fromThrowable(t).code
        // The storage check wins: a message naming Permission Denied is a storage error even
        // though it also contains timeout.
        assertEquals(AppErrorCode.STORAGE_ERROR, code(IOException("Permission Denied after timeout")))
        assertEquals(AppErrorCode.NETWORK_TIMEOUT, code(IOException("read timeout")))
        // The word timeout gives NETWORK_TIMEOUT, but timed out does not, so that IOException
        // stays NETWORK_ERROR. An IOException with no message is NETWORK_ERROR too.
        assertEquals(AppErrorCode.NETWORK_ERROR, code(IOException("read timed out")))
        assertEquals(AppErrorCode.NO_INTERNET, code(IOException("Unresolved address")))
        assertEquals(AppErrorCode.NETWORK_ERROR, code(IOException()))
        // A timeout message is also recognised on an exception that is not an IOException.
        assertEquals(AppErrorCode.NETWORK_TIMEOUT, code(IllegalStateException("Request timeout")))
        val other = NetworkHandler.fromThrowable(IllegalStateException("boom"))
        assertEquals(AppErrorCode.UNKNOWN, other.code)
        // An unmapped exception keeps its own message as the technical text and has no HTTP
        // status.
        assertEquals("Something went wrong." to "boom", other.userMessage to other.technicalMessage)
        assertNull(other.httpStatusCode)
        // fromThrowable rethrows cancellation instead of returning an error.
        assertFailsWith<CancellationException> { NetworkHandler.fromThrowable(CancellationException()) }
    }

    @Test
    fun `action log keeps the newest 250 entries first`() {
        repeat(260) { ActionLogRepository.logMessage("event $it", detail = "d$it", httpStatusCode = 200) }
        val entries = ActionLogRepository.entries.value
        // Worked: 260 entries are logged and 250 are kept. The newest, event 259, comes first; the
        // oldest ten (0 to 9) are dropped, so event 10 is last.
        assertEquals(250, entries.size)
        assertEquals("event 259", entries.first().userMessage)
        assertEquals("event 10", entries.last().userMessage)
        // No code is passed to logMessage, so the entry records UNKNOWN.
        assertEquals(AppErrorCode.UNKNOWN, entries.first().code)
        assertEquals("d259" to 200, entries.first().technicalMessage to entries.first().httpStatusCode)
    }
}
