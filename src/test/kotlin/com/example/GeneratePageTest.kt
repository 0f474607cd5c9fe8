package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.example.crypto.MikhmonCipher
import com.example.data.KawarDatabase
import com.example.data.PanelAccount
import com.example.data.SalesPoint
import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.TicketMetadata
import com.example.ui.KawarNavDestination
import com.example.ui.KawarViewModel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The GENERATE page: a batch of vouchers sent to the stand-in router, stopped, kept pending and resumed. */
class GeneratePageTest : PageTestBase() {
    /**
     * Read anew on each use; ViewModelProvider on the activity returns the activity's own view
     * model, so the test sees the same state the page shows.
     */
    private val model get() = ViewModelProvider(compose.activity)[KawarViewModel::class.java]

    // By their click action: the last snackbar may still cover the bottom of the page.
    private fun tag(tag: String) = compose.onNode(hasTestTag(tag)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Same as tag, but finds the node by its exact text.
     */
    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Scrolls first, since type looks the field up without scrolling and the field may lie below
     * the fold.
     */
    private fun fill(field: String, text: String) {
        compose.onNodeWithText(field).performScrollTo()
        type(field, text)
    }

    private fun openGenerate(profile: String) {
        compose.onNode(hasTestTag("nav-generate")).performClick()
        // Up to 15 seconds: the card for the profile appears only once the router's profile list
        // has loaded.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("profile-card-$profile")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun generatesABatchForAProfileAndASalesPoint() {
        // The profile's on-login script carries the price the batch inherits: 500 per ticket, so
        // five tickets show as 2500 F on the button.
        router.add(
            "/ip/hotspot/user/profile",
            mapOf("name" to "1jour", "on-login" to MikhmonScripts.buildOnLoginScript(MikhmonScripts.OnLoginConfig("rem", "500", "1d"))),
        )
        connect()
        val point = SalesPoint(UUID.randomUUID().toString(), "Kiosque", "Marché")
        // Saved straight through the repository under the router name Bureau that connect uses, so
        // the dropdown can list this point.
        model.salesPointRepository.save(model.pointOwner(), "Bureau", listOf(point))
        openGenerate("1jour")
        // "Profils" leads to the profiles page.
        press("✏️ Profils")
        compose.waitUntil(5_000) { model.currentDestination.value == KawarNavDestination.PROFILES }
        openGenerate("1jour")

        // Selecting the card fills the form from the profile; the validity 1d from its script
        // appears once it has been read.
        tag("profile-card-1jour")
        waitFor("1d")
        press("Les deux")
        // A data limit of 1 is expected back on the router as 1073741824 bytes, that is 1 × 1024 ×
        // 1024 × 1024.
        fill("Limite données", "1")
        fill("Quantité de tickets", "5")
        fill("Préfixe", "wk")
        tag("sales-point-dropdown")
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("sales-point-item-${point.id}")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("sales-point-item-${point.id}")).performClick()
        fill("Nom du lot / Commentaire", "Ventes Avril")
        waitFor("Générer 5 × 1jour • 2500 F")
        tag("ticket-generate")

        // Generation ends by moving to the vouchers page; 20 seconds allows for the five additions
        // to the router.
        compose.waitUntil(20_000) { model.currentDestination.value == KawarNavDestination.VOUCHERS }
        val users = router.rows("/ip/hotspot/user")
        assertEquals(5, users.size)
        users.forEach { user ->
            assertTrue(user.getValue("name").matches(Regex("wk[a-z2-9]{4}")))
            assertEquals(user["name"], user["password"])
            assertEquals("1jour", user["profile"])
            assertEquals("1h", user["limit-uptime"])
            assertEquals("1073741824", user["limit-bytes-total"])
            val meta = TicketMetadata.parse(user.getValue("comment"))!!
            // The space in the batch name comes back as a hyphen in the comment's metadata.
            assertEquals(listOf(point.id, "Ventes-Avril", "1jour"), listOf(meta.pointCode, meta.batch, meta.profile))
            assertEquals(500.0, meta.price, 0.0)
            assertEquals("Kiosque", SalesPointTag.parse(user.getValue("comment"))?.name)
        }
        // The confirmed batch is kept for the tickets page.
        assertEquals(users.map { it["name"] }.toSet(), model.vouchers.value.map { it.username }.toSet())
        assertTrue(model.vouchers.value.all { it.price == "500.0" && it.validity == "1d" && it.pointName == "Kiosque" })
    }

    @Test
    fun aStoppedBatchStaysPendingUntilResumed() {
        connect()
        openGenerate("default")
        fill("Quantité de tickets", "3")
        // A duration the router cannot read fails before anything is queued.
        fill("Limite uptime", "une heure")
        tag("ticket-generate")
        waitFor("Format de durée invalide", substring = true)
        // The rejected form queued no job.
        assertEquals(0, model.pendingJobs.value)
        press("Nouvelle tentative")
        fill("Limite uptime", "1h")
        // The router holds its answers while the stop is pressed, so nothing reaches it before.
        synchronized(router) {
            tag("ticket-generate")
            waitFor("Annuler")
            press("Annuler")
        }
        waitFor("Génération arrêtée avant la fin : arrêt demandé.", substring = true)
        // None of the three tickets reached the router, so all three stay as pending jobs, counted
        // in the resend button below.
        waitFor("0 / 3 tickets confirmés", substring = true)
        tag("generation-diagnostics-toggle")
        waitFor("[SESSION]", substring = true)
        waitFor("Renvoyer les lots en attente (3)")
        assertEquals(0, router.rows("/ip/hotspot/user").size)

        press("Nouvelle tentative")
        // The error card must be gone before the resend button can be pressed.
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("generation-error")).fetchSemanticsNodes().isEmpty() }
        press("Renvoyer les lots en attente (3)")
        // Success needs both the move to the vouchers page and the pending count back to zero.
        compose.waitUntil(20_000) { model.currentDestination.value == KawarNavDestination.VOUCHERS && model.pendingJobs.value == 0 }
        assertEquals(3, router.rows("/ip/hotspot/user").size)
        assertEquals(3, model.vouchers.value.size)
    }

    @Test
    fun aViewerIsRefusedThePage() {
        // Roles belong to local panel accounts, so this one signs in without the central account.
        System.clearProperty("kawar.central")
        // The account is written straight into the Room database with the viewer role, its
        // password passed through MikhmonCipher.encrypt before storage.
        runBlocking {
            KawarDatabase.getDatabase(compose.activity).accountDao().insertAccount(
                PanelAccount("vendeur@mail.example", "Vendeur", MikhmonCipher.encrypt("secret-1"), "viewer", true, "", 0, 0L),
            )
        }
        type("E-mail", "vendeur@mail.example")
        type("Mot de passe", "secret-1")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        compose.onNode(hasTestTag("nav-generate")).performClick()
        waitFor("Génération non autorisée pour ce compte.")
        // The generate button must be absent, not merely disabled.
        assertEquals(0, compose.onAllNodes(hasTestTag("ticket-generate")).fetchSemanticsNodes().size)
    }
}
