package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test

/** The design studio, the third tab of the PORTAL page, on the stand-ins. */
class StudioPageTest : PageTestBase() {
    init {
        // Robolectric keeps FileProvider's roots from test to test, under an earlier test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun openStudio() {
        connect()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("enregistré.", substring = true)).fetchSemanticsNodes().isEmpty() }
        openFromMenu("Studio portail HotSpot")
        compose.onNodeWithText("Studio").performClick()
        waitFor("Aucun design pour ce routeur.")
    }

    private fun entries() = compose.onAllNodesWithText("Dupliquer").fetchSemanticsNodes().size

    @Test
    fun createsOpensDuplicatesAndDeletesDesigns() {
        openStudio()
        click("luxury")
        waitFor("Enregistrer une version")
        click("Bibliothèque")
        waitFor("Mon HotSpot · version 0", substring = true)
        click("Dupliquer")
        waitFor("Enregistrer une version")
        click("Bibliothèque")
        compose.waitUntil(5_000) { entries() == 2 }
        compose.onAllNodesWithText("Supprimer")[0].performClick()
        waitFor("Supprimer ce design ?")
        compose.onNode(hasText("Annuler") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(2, entries())
        compose.onAllNodesWithText("Supprimer")[0].performClick()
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
        waitFor("Brouillon enregistré")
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
        waitFor("Nouveau portail")
    }
}
