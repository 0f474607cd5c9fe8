/*
 * Checks fixed rules without a server: NetworkSafety's mapping of exceptions to fixed messages,
 * its sanitizer and its retry policy; UpdateChecker.parse refusing release data; and
 * OfflineClock's stored time mark against a clock set back.
 */
package com.example.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.test.runTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CentralRulesTest {
    @Test
    fun networkErrorsBecomeFixedMessagesAndOnlyGatewayFailuresAreRetried() {
        // The cause is inspected too: an UnknownHostException wrapped in IllegalStateException
        // still maps to OFFLINE.
        assertEquals(NetworkSafety.OFFLINE, NetworkSafety.message(IllegalStateException("x", UnknownHostException("admin.example"))))
        assertEquals(NetworkSafety.SLOW, NetworkSafety.message(SocketTimeoutException()))
        assertEquals(NetworkSafety.SECURE, NetworkSafety.message(SSLHandshakeException("bad cert")))
        // An HttpFailure keeps the message the server sent.
        assertEquals("Forfait introuvable.", NetworkSafety.message(CentralRepository.HttpFailure(404, "Forfait introuvable.")))
        // Technical text and addresses never reach the screen.
        assertEquals(NetworkSafety.GENERIC, NetworkSafety.message(IllegalStateException("okhttp: failed to connect to admin.example")))
        // sanitize returns null for text holding an IP address or a URL, and otherwise returns the
        // trimmed text.
        assertNull(NetworkSafety.sanitize("Serveur 10.0.0.1 injoignable"))
        assertNull(NetworkSafety.sanitize("see https://admin.example/api"))
        assertEquals("Écrivez à awa@mail.com", NetworkSafety.sanitize(" Écrivez à awa@mail.com "))

        // A 503 counts as transient; a 401 does not.
        assertTrue(NetworkSafety.isTransient(CentralRepository.HttpFailure(503, "")))
        assertFalse(NetworkSafety.isTransient(CentralRepository.HttpFailure(401, "")))
        var calls = 0
        // A 403 is not retried: the block runs once and the failure propagates out of runTest.
        assertThrows(CentralRepository.HttpFailure::class.java) {
            runTest { NetworkSafety.retrying { calls++; throw CentralRepository.HttpFailure(403, "refusé") } }
        }
        assertEquals(1, calls)
        // calls is 1 on entry: the first try makes it 2 and throws IOException, the retry makes it
        // 3 and returns "ok", so one IOException was retried.
        runTest { assertEquals("ok", NetworkSafety.retrying { if (++calls < 3) throw IOException() else "ok" }) }
        assertEquals(3, calls)
    }

    @Test
    fun releaseInfoFailsClosed() {
        // A valid release; each case copies it through toString so one change does not leak into
        // the next.
        val worker = JSONObject().put("versionCode", 33).put("versionName", "2.0").put("minRequiredVersionCode", 31)
            .put("apkUrl", "https://downloads.mail.example/app.apk").put("notes", JSONArray().put("Nouveau"))
        // Each of these makes parse return null: not available, a plain http link, a link with
        // user info, and a minimum version (40) above the offered versionCode (33).
        assertNull(UpdateChecker.parse(JSONObject(worker.toString()).put("available", false)))
        assertNull(UpdateChecker.parse(JSONObject(worker.toString()).put("apkUrl", "http://downloads.mail.example/app.apk")))
        assertNull(UpdateChecker.parse(JSONObject(worker.toString()).put("apkUrl", "https://user@downloads.mail.example/app.apk")))
        assertNull(UpdateChecker.parse(JSONObject(worker.toString()).put("minRequiredVersionCode", 40)))
    }

    @Test
    fun clockSetBackPastTheMarkIsRefusedEvenAfterSignOut() {
        val context = RuntimeEnvironment.getApplication()
        val store = SecureSessionStore(context)
        var wall = 1_000_000_000L
        // The server an hour ahead moves the mark; signing out keeps it.
        OfflineClock({ store.maxSeenTime }, { store.maxSeenTime = it }, { wall }).observe(wall + 3_600_000)
        store.clear()
        val again = SecureSessionStore(context)
        val clock = OfflineClock({ again.maxSeenTime }, { again.maxSeenTime = it }, { wall })
        // The wall clock is an hour behind the mark, beyond the tolerance, so now() gives no time.
        assertNull(clock.now())
        // Within the tolerance the mark stands for the time.
        wall += 3_600_000 - OfflineLicense.CLOCK_TOLERANCE_MS
        // Here wall is 1_003_600_000 minus the tolerance, so it lags by exactly the tolerance and
        // now() returns the mark, not the wall value.
        assertEquals(1_003_600_000L, clock.now())
    }
}
