package com.example.data

import android.util.Base64
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineLicenseTest {
    // A throwaway key made here only to sign test tokens; the app holds no key.
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
    private val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    private fun token(payload: JSONObject, signer: java.security.PrivateKey = keys.private): String {
        val body = Base64.encodeToString(payload.toString().toByteArray(), flags)
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(signer); update(body.toByteArray()) }.sign()
        return body + "." + Base64.encodeToString(sig, flags)
    }

    private fun payload(now: Long) = JSONObject().put("v", 1).put("uid", "u1").put("issuedAt", now)
        .put("endsAt", now + 30L * 86_400_000).put("offlineUntil", now + 30L * 86_400_000)
        .put("routers", org.json.JSONArray().put("r1")).put("features", JSONObject().put("reports", true))

    @Test
    fun tokenThatCannotBeVerifiedIsRefused() {
        val now = System.currentTimeMillis()
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        assertNull(OfflineLicense.verify(token(payload(now), other.private), publicKey))
        val good = token(payload(now))
        assertNull(OfflineLicense.verify(good.substringBefore('.') + "x." + good.substringAfter('.'), publicKey))
        assertNull(OfflineLicense.verify(good, ""))
        assertNull(OfflineLicense.verify(token(payload(now).put("v", 2)), publicKey))
        assertNotNull(OfflineLicense.verify(good, publicKey))
    }

    @Test
    fun refusalChecksAccountClockAndWindow() {
        val now = System.currentTimeMillis()
        var mark = 0L
        val clock = OfflineClock({ mark }, { mark = it })
        val license = OfflineLicense.verify(token(payload(now)), publicKey)!!
        assertNull(license.refusal("u1", clock))
        assertTrue(license.hasFeature("routerAccess") && license.hasFeature("reports") && !license.hasFeature("remoteVpn"))
        // Offline use ends 7 days after issue, whatever later limit the token names.
        assertEquals(now + OfflineLicense.MAX_OFFLINE_MS, license.offlineUntil)
        assertEquals("Licence hors ligne d'un autre compte.", license.refusal("u2", clock))
        // The phone clock set back past the stored mark is refused.
        mark = now + OfflineLicense.CLOCK_TOLERANCE_MS * 2
        assertTrue(license.refusal("u1", clock)!!.startsWith("L'heure du téléphone a été reculée"))
        val late = OfflineClock({ 0L }, {}, { now + OfflineLicense.MAX_OFFLINE_MS })
        assertTrue(license.refusal("u1", late)!!.startsWith("Mode hors ligne terminé"))
        val expired = OfflineLicense.verify(token(payload(now).put("endsAt", now - 1)), publicKey)!!
        assertTrue(expired.refusal("u1", late)!!.startsWith("Abonnement expiré"))
    }

    @Test
    fun sessionStoreKeepsSealedValuesAndTheClockMarkPastClear() {
        val context = RuntimeEnvironment.getApplication()
        SecureSessionStore(context).apply { licenseToken = "tok"; authSession = JSONObject().put("a", 1); maxSeenTime = 42L }
        val prefs = context.getSharedPreferences("kawar_secure_session_v1", 0)
        assertTrue(prefs.getString("license", "")!!.let { it.isNotEmpty() && "tok" != it })
        val again = SecureSessionStore(context)
        assertEquals("tok", again.licenseToken)
        assertEquals(1, again.authSession!!.getInt("a"))
        again.clear()
        assertNull(SecureSessionStore(context).licenseToken)
        assertEquals(42L, SecureSessionStore(context).maxSeenTime)
    }
}
