/*
 * Drives AuthenticationManager against a BackendStub whose base URL is placed in the
 * auth.backend.url property before any manager is built. The tests call register, login, licence
 * activation, token balance and logout, then check both the returned AuthResult or LicenseResult
 * and the authState flow. A second manager in the first test starts with no saved token, even
 * though the first manager has registered, and has one only after its own login. The last two
 * tests point managers at a stopped server or at a socket that never replies, to check the failure
 * and cancellation paths.
 */
package activation

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.BackendStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AuthenticationManagerTest {
    /**
     * The property is set as the stub starts, so it is in place before any manager below is
     * constructed; the unreachable and silent-socket tests overwrite it.
     */
    private val stub = BackendStub().start().also { System.setProperty("auth.backend.url", it.baseUrl) }

    @AfterTest
    fun stopStub() = stub.stop()

    @Test
    fun `register, log in, check the token and log out`() = runBlocking {
        val auth = AuthenticationManager()
        val registered = auth.register("ana@example.com", "pw1")
        assertTrue(registered is AuthResult.Success && registered.requiresLicense)
        // A second registration with the same email is returned as an Error with the refusal text;
        // it is not thrown.
        assertEquals(AuthResult.Error("Email already registered"), auth.register("ana@example.com", "other"))
        assertEquals(AuthResult.Error("Email and password are required"), auth.register(" ", "pw"))

        val fresh = AuthenticationManager()
        assertFalse(fresh.checkSavedToken())
        assertEquals(AuthResult.Error("Invalid email or password"), fresh.login("ana@example.com", "wrong"))
        // A failed login also moves authState to Error with the same text as the returned result.
        assertEquals(AuthState.Error("Invalid email or password"), fresh.authState.value)

        val login = fresh.login("ana@example.com", "pw1")
        assertTrue(login is AuthResult.Success)
        assertEquals(AuthState.Success, fresh.authState.value)
        assertEquals("ana@example.com", fresh.getCurrentUser())
        assertTrue(fresh.checkSavedToken())

        fresh.logout()
        // Logout puts authState back to Idle and leaves no saved token behind.
        assertEquals(AuthState.Idle, fresh.authState.value)
        assertFalse(fresh.checkSavedToken())
    }

    @Test
    fun `a licence key is never accepted, and nothing is sent without a token`() = runBlocking {
        val auth = AuthenticationManager()
        // With no token yet, the error names the missing token.
        assertEquals(LicenseResult.Error("No authentication token"), auth.activateLicense("KEY-1"))
        auth.register("lic@example.com", "pw")
        // Once registered, the manager has a token, but the key is still refused.
        assertEquals(LicenseResult.Error("License key not accepted"), auth.activateLicense("KEY-1"))
    }

    @Test
    fun `tokens start unpaid and are spent only from a granted balance`() = runBlocking {
        val auth = AuthenticationManager()
        // Before registering there is no token, so deductTokens returns false.
        assertFalse(auth.deductTokens(1, "map edit"))
        auth.register("bob@example.com", "pw")
        auth.fetchTokenBalance()
        assertEquals(0, auth.tokenBalance.value)
        assertFalse(auth.deductTokens(1, "map edit"))

        // Nothing refreshes the manager between the grant and the deduction, so deductTokens must
        // read the stub's balance itself. Worked: 5 granted, 3 spent leaves 2; a second request
        // for 3 fails and the balance stays at 2.
        stub.grantTokens("bob@example.com", 5)
        assertTrue(auth.deductTokens(3, "map edit"))
        assertEquals(2, auth.tokenBalance.value)
        assertFalse(auth.deductTokens(3, "map edit"))
        assertEquals(2, auth.tokenBalance.value)

        auth.logout()
        // Logout resets the local balance to 0.
        assertEquals(0, auth.tokenBalance.value)
    }

    @Test
    fun `an unreachable backend gives the connection message`() = runBlocking {
        // Once the stub is stopped, nothing listens at the configured URL, and login returns the
        // fixed connection message.
        stub.stop()
        val message = "Unable to connect. Please check your internet connection."
        assertEquals(AuthResult.Error(message), AuthenticationManager().login("a@example.com", "pw"))
    }

    @Test
    fun `a login or register cancelled in flight is cancelled, not reported as a connection error`() = runBlocking {
        // The port is bound but never read from, so each request hangs until it is cancelled.
        java.net.ServerSocket(0).use { silent ->
            System.setProperty("auth.backend.url", "http://127.0.0.1:${silent.localPort}")
            val auth = AuthenticationManager()
            val calls = listOf(suspend { auth.login("a@example.com", "pw") }, suspend { auth.register("a@example.com", "pw") })
            for (call in calls) {
                var returned = false
                val request = launch { call(); returned = true }
                // The 500 ms wait puts the call in flight before it is cancelled.
                delay(500)
                request.cancelAndJoin()
                // The call never returns a result, and authState ends at Idle, not Error, after
                // each of the two cancellations.
                assertFalse(returned)
                assertEquals(AuthState.Idle, auth.authState.value)
            }
        }
    }
}
