/*
 * Runs AuthClient and Plans against the account server that Stubs.account() points to; its address
 * is written into the store's authServer before any call. Each test signs up a new address built
 * from System.nanoTime(), so repeated runs against the same server don't clash with earlier
 * accounts. After each call the test reads authName and authToken from the store to see what that
 * call left behind.
 */
package com.taltenia.dev.data

import com.taltenia.dev.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Account, plan and reset jobs against the account stand-in (stubs/account_stub.py). */
@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own store, already aimed at
     * the account server.
     */
    private val store = DevStore(RuntimeEnvironment.getApplication()).apply { authServer.update(Stubs.account()) }
    private val email = "u${System.nanoTime()}@example.com"

    @Test
    fun signupLoginPlanAndLogout() = runBlocking {
        assertTrue(AuthClient.signup(store, "Asha", email, "9876543210", "secret12").ok)
        assertEquals("Asha", store.authName.value)
        AuthClient.clear(store)
        assertFalse(AuthClient.login(store, email, "wrong-pass").ok)
        assertTrue(store.authToken.value.isBlank())
        assertTrue(AuthClient.login(store, email, "secret12").ok)
        assertTrue(store.authToken.value.isNotBlank())
        // The stand-in answers unpaid: plans are listed, no plan is active, an order is unpaid.
        val (plans, err) = Plans.list(store)
        assertTrue(err, !plans.isNullOrEmpty())
        Plans.refresh(store)
        assertFalse(store.planActive())
        AuthClient.logout(store)
        assertTrue(store.authToken.value.isBlank())
    }

    @Test
    fun forgotSendsOtpThatResetsPassword() = runBlocking {
        assertTrue(AuthClient.signup(store, "Ravi", email, "9876500000", "first123").ok)
        assertTrue(AuthClient.forgot(store, email).ok)
        val otp = waitOtp(email)
        // Picks a code that cannot be the real one: 000000, or 111111 if the OTP happens to be
        // 000000.
        assertFalse(AuthClient.reset(store, email, "000000".takeIf { it != otp } ?: "111111", "second12").ok)
        assertTrue(AuthClient.reset(store, email, otp, "second12").ok)
        assertTrue(AuthClient.login(store, email, "second12").ok)
    }

    /**
     * Polls the server's captured output up to 50 times, 100 ms apart (about 5 seconds). It looks
     * for the last line starting "OTP <email> " and returns that line's third space-separated
     * word. The test fails if no such line appears.
     */
    private fun waitOtp(email: String): String {
        repeat(50) {
            Stubs.accountOut.toList().lastOrNull { it.startsWith("OTP $email ") }?.let { return it.split(" ")[2] }
            Thread.sleep(100)
        }
        error("no OTP printed for $email")
    }
}
