/*
 * Drives the design studio's third tab under Robolectric, checking that designs are created,
 * versioned, given media, imported, shared and exported. Each test first calls openStudio, which
 * connects through the base class and opens the studio on an empty library; the test then clicks
 * labelled controls and waits for the French status texts the screen shows. File pickers are
 * answered by pick, which takes the activity's queued for-result intent from its Robolectric
 * shadow and replies with a Uri. That Uri is either a FileProvider content Uri over bytes written
 * to the cache folder, or a plain file Uri for the ZIP export.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.example.studio.StudioDesign
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The design studio, the third tab of the PORTAL page, on the stand-ins. */
class StudioPageTest : PageTestBase() {
    /**
     * JUnit builds a new instance for each test method, so this clearing runs before every test,
     * not once per class.
     */
    init {
        // Robolectric keeps FileProvider's roots from test to test, under an earlier test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun openStudio() {
        connect()
        // The menu is used only after any text containing "enregistré." has left the screen, with
        // a 15 second limit.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("enregistré.", substring = true)).fetchSemanticsNodes().isEmpty() }
        openFromMenu("Studio portail HotSpot")
        compose.onNodeWithText("Studio").performClick()
        // The empty-library message shows the router starts with no designs, which the entry
        // counts below depend on.
        waitFor("Aucun design pour ce routeur.")
    }

    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val activity get() = compose.activity

    /**
     * Overwrites a cache file of that name, then wraps it in a content Uri; the authority has to
     * match a FileProvider declared for the app, or getUriForFile throws.
     */
    private fun document(name: String, bytes: ByteArray): Uri =
        FileProvider.getUriForFile(activity, "com.example.fileprovider", File(activity.cacheDir, name).apply { writeBytes(bytes) })

    private fun pick(uri: Uri) {
        // The picker may be launched after the click returns, so this polls with peek, which
        // leaves the intent queued, before the next line pops it.
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Each library entry has one Publier button, so their count is the number of designs.
     */
    private fun entries() = compose.onAllNodesWithText("Publier").fetchSemanticsNodes().size

    @Test
    fun createsOpensDuplicatesAndDeletesDesigns() {
        openStudio()
        click("luxury")
        waitFor("Enregistrer une version")
        click("Bibliothèque")
        waitFor("Mon HotSpot · version 0", substring = true)
        click("Publier")
        waitFor("Enregistrer une version")
        click("Bibliothèque")
        // After Publier and a return to the library, two entries are expected.
        compose.waitUntil(5_000) { entries() == 2 }
        compose.onAllNodesWithText("Supprimer")[0].performClick()
        waitFor("Supprimer ce design ?")
        // Matching inside the dialog keeps the match to the dialog's own Annuler button.
        compose.onNode(hasText("Annuler") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(2, entries())
        compose.onAllNodesWithText("Supprimer")[0].performClick()
        // Supprimer is on every entry and in the dialog; the dialog ancestor picks the confirm
        // button.
        compose.onNode(hasText("Supprimer") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Design supprimé.")
        assertEquals(1, entries())
        click("Modifier")
        waitFor("Enregistrer une version")
    }

    @Test
    fun editsKeepADraftSaveAVersionAndRestoreIt() {
        openStudio()
        click("minimal")
        waitFor("Enregistrer une version")
        type("Titre du design", "Café Design")
        // The autosave notice must appear before the width field is edited.
        waitFor("Brouillon enregistré")
        // A number field is cleared and typed anew.
        click("Largeur maximale (px)")
        type("Largeur maximale (px)", "980")
        compose.onNodeWithText("Largeur maximale (px)").assert(hasText("980"))
        // Leaving and reopening brings the draft back.
        click("Bibliothèque")
        click("Modifier")
        waitFor("Café Design")
        click("Enregistrer une version")
        waitFor("Version 1 enregistrée.")
        compose.onNodeWithText("Versions").performClick()
        waitFor("Version 1 · Nouveau portail")
        click("Restaurer")
        waitFor("Version 1 restoree dans l'editeur.")
        compose.onNodeWithText("Champs").performClick()
        // The restored version's title, Nouveau portail, is what the Champs tab shows afterwards.
        waitFor("Nouveau portail")
    }

    @Test
    fun mediaIsCheckedAddedAndDeleted() {
        openStudio()
        click("minimal")
        compose.onNodeWithText("Médias").performClick()
        type("Nom du média", "affiche")
        click("Ajouter une image ou une vidéo")
        // A text file comes first and must be refused as an unknown format.
        pick(document("notes.txt", "bonjour".toByteArray()))
        waitFor("Média refusé : Format non reconnu", substring = true)
        // A real 60×60 RGB PNG, encoded in memory with ImageIO.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        click("Ajouter une image ou une vidéo")
        pick(document("affiche.png", png))
        waitFor("Média ajouté", substring = true)
        // The new medium is not used by the design yet; after Supprimer, that mark has to
        // disappear.
        waitFor("non utilisé", substring = true)
        click("Supprimer")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("non utilisé", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun importsJsonAndSharesIt() {
        openStudio()
        click("Importer un design JSON")
        // A lone brace is cut-off JSON and must be refused.
        pick(document("abime.json", "{".toByteArray()))
        waitFor("Import refusé", substring = true)
        click("Importer un design JSON")
        // The default design with only its title changed, serialized with toJson, is a valid
        // import.
        pick(document("design.json", StudioDesign.defaults().apply { set("title", "Design importé") }.toJson().toByteArray()))
        waitFor("Design importé. Ajoutez ses médias dans l’onglet Médias.")
        click("Bibliothèque")
        click("Partager")
        waitFor("Design prêt à être partagé.")
        // Partager has to start a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun exportsTheZipAndPreviews() {
        openStudio()
        click("telecom")
        compose.onNodeWithText("Export").performClick()
        // A plain file in the cache folder is the export target, so the test can open the written
        // archive.
        val zip = File(activity.cacheDir, "hotspot.zip")
        click("Exporter le ZIP HotSpot")
        pick(Uri.fromFile(zip))
        waitFor("ZIP complet enregistré à l’emplacement choisi.")
        // The archive must hold hotspot/login.html.
        ZipFile(zip).use { assertTrue(it.getEntry("hotspot/login.html") != null) }
        click("Aperçu")
        waitFor("Retour à l’édition")
    }
}
