package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.example.data.VoucherTemplate
import com.example.mikhmon.MikhmonScripts
import com.example.templates.TemplateArchive
import com.example.ui.KawarViewModel
import com.example.util.CommentUserActions
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The VOUCHERS page ("Tickets"): the printable batch, its templates, print and export, and its cash sale. */
class VouchersPageTest : PageTestBase() {
    private val model get() = ViewModelProvider(compose.activity)[KawarViewModel::class.java]

    /**
     * A batch on the router, made printable as the USERS page does it: the users of one batch
     * comment, priced by their profile's on-login script.
     */
    private fun printBatch() {
        val onLogin = MikhmonScripts.buildOnLoginScript(MikhmonScripts.OnLoginConfig(expMode = "rem", price = "500", validity = "1d"))
        router.add("/ip/hotspot/user/profile", mapOf("name" to "1h", "on-login" to onLogin))
        router.add("/ip/hotspot/user", mapOf("name" to "AB12CD", "password" to "AB12CD", "profile" to "1h", "limit-uptime" to "1h", "comment" to "vc-101-lot"))
        router.add("/ip/hotspot/user", mapOf("name" to "user77", "password" to "pw77", "profile" to "1h", "limit-uptime" to "1h", "comment" to "vc-101-lot"))
        router.add("/ip/hotspot/user", mapOf("name" to "autre", "password" to "autre", "profile" to "1h", "comment" to "vc-202-lot"))
        val batch = CommentUserActions.matching(router.rows("/ip/hotspot/user"), "vc-101-lot")
        model._vouchers.value = CommentUserActions.vouchers(batch, router.rows("/ip/hotspot/user/profile"))
        openFromMenu("Tickets")
        waitFor("2 ticket(s) prêts à imprimer.")
    }

    private fun pickFile(file: File) {
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun batchShowsAsGridThenDrawnWithAnImportedTemplate() {
        connect()
        printBatch()
        // The built-in grid: the code of each ticket (the password for user/password tickets), price and number.
        waitFor("AB12CD")
        waitFor("pw77")
        waitFor("500 • #1")

        type("Nom Hotspot sur les tickets", "Zinder Net")
        click("Enregistrer le nom")
        waitFor("Nom Hotspot enregistré sur ce téléphone pour ce routeur.")
        // The router keeps its name; only the ticket header changes (first 8 characters in the grid).
        assertEquals("Bureau" to "Zinder Net", model.activeSession.value!!.run { name to hotspotname })
        waitFor("Zinder N")

        val file = File.createTempFile("modele", ".json").apply {
            writeText(TemplateArchive.encode(VoucherTemplate("caisse", "Caisse", "[\$hotspotname] N°\$num\nCode : \$username\nPrix : \$price \$currency\nValidité : \$validity")))
        }
        click("Importer")
        pickFile(file)
        waitFor("Modèle importé en brouillon. Vérifiez-le puis enregistrez.")
        compose.onNodeWithText("Enregistrer le modèle").performClick()
        waitFor("Modèle « Caisse » enregistré.")
        waitFor("[Zinder Net] N°1\nCode : AB12CD\nPrix : 500 CFA\nValidité : 1d")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("[Zinder Net] N°2\nCode : user77", substring = true))
    }

    @Test
    fun printAndExportReachTheHost() {
        connect()
        printBatch()
        // Printing hands the page to a WebView and the print service, the host: no error is shown.
        click("Imprimer")
        compose.waitForIdle()
        assertEquals(0, ShadowToast.shownToastCount())

        // The HTML export goes through the print service's "save as PDF".
        click("Exporter HTML en PDF")
        compose.waitForIdle()
        assertEquals("Choisissez « Enregistrer au format PDF » dans la destination.", ShadowToast.getTextOfLatestToast())

        // Robolectric has no native PDF writer: the export runs up to PdfDocument, and its failure
        // leaves no partial file in the cache.
        click("Exporter PDF")
        // The export's toast is posted from its worker to the main looper.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast().startsWith("Export PDF impossible") }
        assertTrue(compose.activity.cacheDir.listFiles().orEmpty().none { it.name.endsWith(".pdf") })
    }

    @Test
    fun designSaveVersionsRestoreExportAndDelete() {
        connect()
        openFromMenu("Tickets")
        click("Nouveau modèle")
        type("Nom du design visuel", "Promo Zinder")
        compose.onNode(hasTestTag("ticket-save-top")).performClick()
        waitFor("Modèle « Promo Zinder » enregistré.")

        click("Modifier")
        type("Nom du design visuel", "Promo Zinder 2")
        compose.onNode(hasTestTag("ticket-save-top")).performClick()
        waitFor("Modèle « Promo Zinder 2 » enregistré.")

        click("Versions")
        waitFor("Promo Zinder · ", substring = true)
        // Newest first: the second row is the first design.
        compose.onAllNodes(hasText("Restaurer"))[1].performClick()
        waitFor("Version restaurée.")
        waitFor("Promo Zinder")
        val saved = model.templates.value.single()
        assertEquals("Promo Zinder", saved.title)

        // The chosen document is a content Uri whose stream the test holds.
        val document = Uri.parse("content://documents/promo.json")
        val written = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(document, written)
        click("Exporter")
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        waitFor("Modèle exporté, sans identifiants du lot.")
        assertEquals(saved.title to saved.content, TemplateArchive.read(written.toByteArray().inputStream()).run { title to content })

        click("Supprimer")
        waitFor("Modèle 'Promo Zinder' supprimé.")
        compose.waitUntil(15_000) { model.templates.value.isEmpty() }
    }

    @Test
    fun customTemplatesNeedTheirEntitlement() {
        server.account("libre@mail.example", "secret-1", trial = false)
        type("E-mail", "libre@mail.example")
        type("Mot de passe", "secret-1")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        openFromMenu("Tickets")
        click("Nouveau modèle")
        compose.onNode(hasTestTag("ticket-save-top")).performClick()
        waitFor("Aucun abonnement actif", substring = true)
        assertTrue(model.templates.value.isEmpty())
    }

    @Test
    fun cashSalesLandInTheCashReport() {
        connect()
        printBatch()
        type("Prix unitaire encaissé (CFA)", "5,555")
        click("Encaisser 2 ticket(s)")
        waitFor("Opération refusée : Saisissez un prix positif, avec au plus deux décimales.")
        type("Prix unitaire encaissé (CFA)", "450")
        click("Encaisser 2 ticket(s)")
        waitFor("2 vente(s) en espèces enregistrée(s).")
        assertEquals(listOf(450.0, 450.0), model.cashReports.value.map { it.price })
        assertEquals(setOf("AB12CD", "user77"), model.cashReports.value.map { it.user }.toSet())
        // The same tickets are not sold twice.
        click("Encaisser 2 ticket(s)")
        waitFor("0 vente(s) en espèces enregistrée(s).")
    }
}
