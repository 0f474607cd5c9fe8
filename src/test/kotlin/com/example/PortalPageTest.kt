/*
 * Drives the portal builder page and its Portal Lab tab through Compose test rules on Robolectric,
 * feeding the app's pickers with files written to the cache and served through its FileProvider.
 * Each test signs in, opens the page from the menu once the save message is gone, then acts on
 * nodes found by text. It checks the outcome on the router's tables, on the central server's
 * stored portals and on the ZIP files left in the cache. The picker helpers work as a pair: a
 * button starts an activity for result, and pick answers that pending request. The init block must
 * clear FileProvider's static roots before any document Uri is built.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.example.ui.KawarViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The PORTAL page ("Studio portail HotSpot"): the portal builder and Portal Lab, on the stand-ins. */
class PortalPageTest : PageTestBase() {
    /**
     * Read through the getter at each use, so it follows whatever activity the compose rule holds
     * at that moment rather than one captured at construction.
     */
    private val activity get() = compose.activity

    /**
     * The field is private and static, so it is reached by reflection, made accessible and read
     * with get(null) before being cleared.
     */
    init {
        // Robolectric keeps FileProvider's roots from test to test, under an earlier test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    // A document the picker hands back: a file of the app's cache, served by its FileProvider.
    private fun document(name: String, bytes: ByteArray): Uri {
        // The file takes the given name inside cacheDir, so a second document with the same name
        // overwrites the first.
        val file = File(activity.cacheDir, name).apply { writeBytes(bytes) }
        // getUriForFile throws unless the authority matches a declared provider whose roots cover
        // the cache folder.
        return FileProvider.getUriForFile(activity, "com.example.fileprovider", file)
    }

    // The picker's button is pressed through its click action: under Robolectric a touch can be lost.
    private fun choose() {
        // Requiring a click action as well as the text selects the button itself rather than a
        // text child that carries the same label.
        val button = hasText("Choisir une image ou une vidéo") and hasClickAction()
        // The first scrollable list is scrolled until the button is composed, since a lazy row off
        // screen has no node to press.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(button)
        compose.onNode(button).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Answers the latest activity-for-result request with RESULT_OK and the Uri as data, handing
     * back the request's own intent so the app's launcher receives the result.
     */
    private fun pick(uri: Uri) {
        // Some pickers open once the plan is checked, off the main thread.
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The non-peek getter removes the request from the shadow's queue, so each pick consumes
        // exactly one launch.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Encodes a blank size × size RGB image as PNG in memory, a decodable image unlike the
     * zero-filled bytes used for the size check.
     */
    private fun png(size: Int = 600): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun openPortal() {
        // The router's save message must not cover the page's buttons.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("enregistré.", substring = true)).fetchSemanticsNodes().isEmpty() }
        openFromMenu("Studio portail HotSpot")
        // Waiting on the heading keeps the next steps from acting on the previous page.
        waitFor("STUDIO HOTSPOT")
    }

    @Test
    fun builderChecksTheMediaPreviewsAndExportsTheZip() {
        connect()
        openPortal()
        type("Nom du hotspot", "Café Wifi")
        choose()
        // A .txt name with text content; the expected answer is the type refusal.
        pick(document("notes.txt", "bonjour".toByteArray()))
        waitFor("Utilisez JPG, PNG, WebP ou MP4.")
        choose()
        // 5 × 1024 × 1024 + 1 = 5 242 881 zero bytes under a .png name, one byte past the 5 Mo the
        // expected message names.
        pick(document("grande.png", ByteArray(5 * 1024 * 1024 + 1)))
        waitFor("Fichier trop lourd : 5 Mo maximum.")
        choose()
        pick(document("affiche.png", png()))
        waitFor("Média prêt", substring = true)

        // The preview is opened and left again, so the export below runs from the editor.
        click("Aperçu")
        waitFor("Retour à l’édition")
        compose.onNodeWithText("Retour à l’édition").performClick()
        click("Créer et exporter le ZIP")
        waitFor("ZIP prêt à être exporté.")
        // The export writes the ZIP and starts a share chooser; this call takes that chooser off
        // the shadow's queue.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // login.html must carry the typed hotspot name, and the media is expected as advert.jpg
        // even though a PNG was picked.
        ZipFile(File(activity.cacheDir, "kawar-hotspot-portal.zip")).use { zip ->
            assertTrue(zip.getInputStream(zip.getEntry("login.html")).reader().readText().contains("Café Wifi"))
            assertTrue(zip.getEntry("advert.jpg") != null)
        }
    }

    @Test
    fun withoutThePlanNothingIsExported() {
        // This account has no trial, so it is signed in through the form.
        server.account("libre@mail.example", "secret-2", trial = false)
        type("E-mail", "libre@mail.example")
        type("Mot de passe", "secret-2")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        openPortal()
        click("Créer et exporter le ZIP")
        waitFor("Aucun abonnement actif", substring = true)
        compose.onNodeWithText("Portal Lab").performClick()
        click("Enregistrer le ZIP du portail")
        // Pending UI work settles before checking that no activity started and no ZIP was written.
        compose.waitForIdle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!File(activity.cacheDir, "kawar-hotspot-portal.zip").exists())
    }

    @Test
    fun labSavesDeploysToAProfileAndRollsBack() {
        connect()
        openPortal()
        compose.onNodeWithText("Portal Lab").performClick()
        click("Sahara Luxe ★")
        click("Ajouter un logo")
        // The logo goes through the same picker path as the builder's media.
        pick(document("logo.png", png(100)))
        waitFor("Logo ajouté", substring = true)
        click("Enregistrer le projet")
        waitFor("Projet enregistré sur ce téléphone.")

        // The save button opens a document picker; answering it with a file Uri makes the app
        // write straight to this cache file.
        val zip = File(activity.cacheDir, "portail.zip")
        click("Enregistrer le ZIP du portail")
        pick(Uri.fromFile(zip))
        waitFor("ZIP enregistré", substring = true)
        // In the saved archive the portal sits under hotspot/, with the logo in hotspot/assets.
        ZipFile(zip).use { assertTrue(it.getEntry("hotspot/login.html") != null && it.getEntry("hotspot/assets/logo.png") != null) }

        click("Lire les profils HotSpot")
        click("Déployer sur default")
        waitFor("Portail actif sur default", substring = true)
        // single() also asserts that the router holds exactly one hotspot profile.
        val directory = router.rows("/ip/hotspot/profile").single()["html-directory"]!!
        assertTrue(directory.startsWith("portal-lab-"))
        // The router's copy of login.html must keep the $(link-login-only) placeholder.
        assertTrue(router.rows("/file").any { it["name"] == "$directory/login.html" && it["contents"]!!.contains("$(link-login-only)") })
        // Premium: published to the portal cloud with the logo the router API cannot carry.
        assertEquals(setOf("assets/logo.png"), server.portals.values.single().getJSONObject("assets").keySet())

        click("Revenir à l'ancien portail")
        waitFor("Ancien portail rétabli.")
        // The profile had no html-directory before deployment, so orEmpty() maps the removed key
        // to the empty string expected.
        assertEquals("", router.rows("/ip/hotspot/profile").single()["html-directory"].orEmpty())
    }

    @Test
    fun loyaltyRewardsTheMacThatBoughtEnough() {
        // Five sales of one phone, as the profiles' on-login scripts record them.
        val today = LocalDate.now(java.time.ZoneOffset.UTC)
        (1..5).forEach {
            // All five names share one MAC and differ only in time, user and IP; owner is the
            // month padded to two digits followed by the year.
            router.add("/system/script", mapOf("name" to "$today-|-00:00:0$it-|-client$it-|-500-|-10.5.50.$it-|-AA:BB:CC:00:00:01-|-1h-|-default-|-",
                "source" to "$today", "owner" to "%02d%d".format(today.monthValue, today.year)))
        }
        connect()
        // Fetched from the activity's store, this is the same view model the screens use;
        // runBlocking awaits syncRecent, so the records are read before the page opens.
        val model = ViewModelProvider(activity)[KawarViewModel::class.java]
        runBlocking { model.dataEngine!!.syncRecent(true) }
        openPortal()
        compose.onNodeWithText("Portal Lab").performClick()
        click("Bonus fidélité")
        click("default")
        click("Rechercher les clients fidèles")
        // Five purchases from one MAC are expected to yield one bonus due.
        waitFor("AA:BB:CC:00:00:01 · 5 achats · 1 bonus dû(s)")
        click("Remettre les bonus")
        waitFor("→ AA:BB:CC:00:00:01 (30 min) ✓", substring = true)
        // The delivered bonus is a single hotspot user whose comment begins with kawar-bonus and
        // the MAC, limited to 30m as the 30 min line shows.
        val bonus = router.rows("/ip/hotspot/user").single()
        assertTrue(bonus["comment"]!!.startsWith("kawar-bonus|AA:BB:CC:00:00:01|"))
        assertEquals("30m", bonus["limit-uptime"])
    }
}
