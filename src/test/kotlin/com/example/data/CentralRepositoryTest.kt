/*
 * Exercises CentralRepository against a CentralServer started before each test and reached through
 * the kawar.central system property. start sets the property before building the repository, and
 * stop clears it and shuts the server down, so no test sees another's accounts or session. signUp
 * registers, follows the confirmation link from the server's mailbox and logs in; refused runs a
 * call and returns the message the user would see. Most assertions compare exact French messages,
 * so any change to that text breaks them.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.central.CentralServer

@RunWith(RobolectricTestRunner::class)
class CentralRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: CentralServer
    private lateinit var central: CentralRepository

    @Before
    fun start() {
        server = CentralServer.start()
        // Set before the repository is built; withoutTheSettingTheAppStaysLocal shows that without
        // the property CentralRepository.enabled is false.
        System.setProperty("kawar.central", server.setting)
        central = CentralRepository(context)
    }

    @After
    fun stop() {
        System.clearProperty("kawar.central")
        server.stop()
    }

    /**
     * Follows an e-mailed link with the repository's own OkHttp client, as the user's browser
     * would, and requires a 2xx reply.
     */
    private fun open(link: String) = central.client.newCall(Request.Builder().url(link).build()).execute().use { assertTrue(it.isSuccessful) }

    /**
     * getValue throws NoSuchElementException if the server sent no mail to that address; login
     * returning false means no second step is pending.
     */
    private fun signUp(email: String = "awa@mail.example", password: String = "secret-1") = runBlocking {
        central.register(email, password, JSONObject().put("name", "Awa").put("country", "NE").put("requestedRouters", 1))
        open(server.mailbox.getValue(email))
        assertFalse(central.login(email, password))
    }

    /**
     * Returns the message of any Exception the block throws; if the block returns normally, the
     * AssertionError thrown after the try fails the test. The !! fails on an exception without a
     * message.
     */
    private suspend fun refused(block: suspend () -> Any?): String {
        try {
            block()
        } catch (e: Exception) {
            return e.message!!
        }
        throw AssertionError("not refused")
    }

    @Test
    fun signUpAwaitsConfirmationThenLogsIn() = runBlocking {
        central.register("awa@mail.example", "secret-1", JSONObject().put("name", "Awa"))
        // Before the link is followed the account exists but login is refused with the
        // verification message.
        assertEquals("Vérifiez votre e-mail avec le lien reçu avant de vous connecter.", refused { central.login("awa@mail.example", "secret-1") })
        open(server.mailbox.getValue("awa@mail.example"))

        assertFalse(central.login("awa@mail.example", "secret-1"))
        // A successful login keeps a snapshot whose uid is the current user, and the same uid is
        // stored for notifications on the context.
        val snapshot = central.snapshot!!
        assertEquals(central.currentUid, snapshot.uid)
        assertEquals("awa@mail.example", snapshot.member.getString("email"))
        assertEquals(central.currentUid, CentralRepository.notificationUid(context))
    }

    @Test
    fun wrongPasswordIsRefusedWithTheAppMessage() = runBlocking {
        signUp()
        assertEquals(
            "E-mail ou mot de passe incorrect. Vérifiez vos informations ou utilisez « Mot de passe oublié ».",
            refused { central.login("awa@mail.example", "wrong-pw") },
        )
        // A refused login leaves no current user.
        assertEquals(null, central.currentUid)
    }

    @Test
    fun sessionIsRestoredAfterRestart() = runBlocking {
        signUp()
        val uid = central.currentUid
        // A new repository on the same context reads the saved session back through resume.
        val restarted = CentralRepository(context)
        assertEquals(uid, restarted.resume().uid)
        assertEquals(uid, restarted.currentUid)

        restarted.logout()
        // After logout a fresh repository has nothing to resume.
        assertEquals("Connectez-vous à votre compte.", refused { CentralRepository(context).resume() })
    }

    @Test
    fun offlineTheLastSnapshotNeedsTheOfflineLicence() = runTest {
        signUp()
        server.stop()
        val restarted = CentralRepository(context)
        // With the server stopped, resume falls back to the saved snapshot and marks it cached.
        assertTrue(restarted.resume().cached)
        // No licence key ships, so past the lease nothing is allowed offline.
        assertEquals("Aucune licence hors ligne. Connectez-vous à Internet.", refused { restarted.quickAuthorize("routerAccess", "Boutique") })
    }

    @Test
    fun authorizeFollowsTheEntitlement() = runBlocking {
        // An account without a started trial has no active entitlement.
        server.account("awa@mail.example", "secret-1", trial = false)
        assertFalse(central.login("awa@mail.example", "secret-1"))
        assertTrue(refused { central.quickAuthorize("routerAccess", "Boutique") }.startsWith("Aucun abonnement actif."))

        server.account("ali@mail.example", "secret-2")
        assertFalse(central.login("ali@mail.example", "secret-2"))
        // Routers pass only once registered, and only with the features the plan holds.
        assertTrue(refused { central.quickAuthorize("routerAccess", "Boutique") }.startsWith("Cette fonction"))
        central.registerRouter("Boutique")
        central.quickAuthorize("routerAccess", "Boutique")
        // authorize checks the plan's features: remoteVpn is refused because this account's plan
        // lacks it.
        assertTrue(refused { central.authorize("remoteVpn") }.startsWith("Cette fonction n'est pas incluse"))
        central.removeRouter("Boutique")
        // Removing the router takes its access away again.
        assertTrue(refused { central.quickAuthorize("routerAccess", "Boutique") }.startsWith("Cette fonction"))
    }

    @Test
    fun invoiceRequestComesBackPending() = runBlocking {
        signUp()
        val invoice = central.requestInvoice("pro", 3, 2)!!
        assertEquals("pending", invoice.getString("status"))
        // The expected amount is 1500 times the two numeric arguments: 1500 × 3 × 2 = 9000 CFA.
        assertEquals(1500L * 3 * 2, invoice.getLong("amountCfa"))
        // A pending invoice does not make the entitlement active.
        assertFalse(central.refresh().active)
    }

    @Test
    fun passwordResetRequestIsAccepted() = runBlocking {
        signUp()
        server.mailbox.clear()
        // The surrounding spaces are trimmed: the mail arrives under the bare address.
        CentralRepository(context).resetPassword(" awa@mail.example ")
        assertTrue(server.mailbox.getValue("awa@mail.example").contains("/reset?token="))
        // A value without a domain part is refused with the invalid-address message.
        assertEquals("Adresse e-mail invalide.", refused { central.resetPassword("awa") })
    }

    @Test
    fun totpStepIsAskedWhenTheAccountHasAVerifiedFactor() = runBlocking {
        signUp()
        central.logout()
        server.addTotp("awa@mail.example")

        // With a verified TOTP factor, login returns true to signal that a code is still needed.
        assertTrue(central.login("awa@mail.example", "secret-1"))
        // Until the code is checked the server serves nothing.
        assertEquals("Validez d'abord le code de votre application d'authentification.", refused { central.refresh() })
        // A code that is not six digits is refused with its own message.
        assertEquals("Saisissez les six chiffres du code.", refused { central.confirmTotp("12ab") })
        // The server's current code completes the login and returns the snapshot of the same user.
        assertEquals(central.currentUid, central.confirmTotp(server.totp("awa@mail.example")).uid)
    }

    @Test
    fun updateCheckReadsThePublishedRelease() = runBlocking {
        server.release = JSONObject().put("available", true).put("versionCode", 40).put("versionName", "2.0.0")
            .put("minRequiredVersionCode", 35).put("apkUrl", "https://downloads.mail.example/app.apk").put("notes", org.json.JSONArray().put("Correctifs"))
        val update = UpdateChecker.checkUpdate(context)!!
        assertEquals(40, update.latestVersionCode)
        // With minRequiredVersionCode 35 the check reports a forced update.
        assertTrue(update.isForceUpdate)
        assertEquals(listOf("Correctifs"), update.releaseNotes)
    }

    @Test
    fun withoutTheSettingTheAppStaysLocal() = runBlocking {
        // Cleared here, after start has already set it, so enabled is read with no setting.
        System.clearProperty("kawar.central")
        assertFalse(CentralRepository.enabled)
        assertEquals("Administration centrale indisponible.", refused { CentralLegalContent.load() })
    }
}
