/*
 * Tests backups on the routers page, the super-administrator space in local mode, and the menu
 * sheet's theme, language and app lock. Each test creates its own temporary folder and puts it in
 * FullBackup.testDir, so backups can be listed and decrypted from disk. Most actions scroll the
 * one scrollable list to a label first, because the control may be off screen. Row changes wait
 * for the database with showRow or waitFor.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import com.example.crypto.MikhmonCipher
import com.example.data.KawarDatabase
import com.example.data.PanelAccount
import com.example.ui.components.AppLockStore
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.LanguagePreferences
import com.example.ui.theme.KawarThemes
import com.example.util.FullBackup
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Backups on the routers page, the super-administrator's space and the menu sheet's preferences. */
class BackupsOptionsTest : PageTestBase() {
    // Documents/ through MediaStore is the phone's; the backup's own test folder stands in for it.
    private val folder = Files.createTempDirectory("backups").toFile().also { FullBackup.testDir = it }

    /**
     * Clears testDir, so backups in later tests are not written into this test's folder.
     */
    @After
    fun clearFolder() {
        FullBackup.testDir = null
    }

    /**
     * onNode needs exactly one node with a scroll-to-index action, so the page is expected to hold
     * a single scrollable list.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    // A message may still cover the button the list brought in at its bottom edge, so the press goes through its action.
    private fun press(text: String) {
        scrollTo(text)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    // Rows follow the database a moment later.
    private fun showRow(text: String) = compose.waitUntil(15_000) { runCatching { scrollTo(text) }.isSuccess }

    /**
     * Scrolls the field into view before typing into it.
     */
    private fun field(label: String, text: String) {
        scrollTo(label)
        type(label, text)
    }

    private fun routersPage() {
        connect()
        openFromMenu("Routeurs")
        waitFor("Sauvegarder maintenant")
    }

    /**
     * Sorted by name. listFiles() can return null, and orEmpty() turns that into an empty list.
     */
    private fun backups(): List<File> = folder.listFiles().orEmpty().sortedBy { it.name }

    @Test
    fun passwordAutomaticAndImmediateBackups() {
        // A backup needs a password first. "court" has 5 characters, under the 6 minimum;
        // "sauve-123" has 9 and is accepted.
        routersPage()
        press("Sauvegarder maintenant")
        waitFor("Définissez d'abord un mot de passe de sauvegarde.")
        field("Mot de passe de sauvegarde", "court")
        press("Définir le mot de passe")
        waitFor("Mot de passe de sauvegarde : 6 caractères minimum.")
        field("Mot de passe de sauvegarde", "sauve-123")
        press("Définir le mot de passe")
        waitFor("Mot de passe de sauvegarde enregistré.")

        // Switched on, the daily backup runs on the next return to the app, none having run yet.
        compose.onNode(isToggleable()).performClick()
        waitFor("Sauvegarde automatique activée.")
        // Going back to STARTED and then RESUMED counts as a return to the app.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Sauvegarde faite : 1 routeur(s)", substring = true)
        assertTrue(backups().single().name.startsWith("kawar-sauvegarde-auto-"))

        press("Sauvegarder maintenant")
        compose.waitUntil(15_000) { backups().size == 2 }
        // The manual backup is the file without "-auto-" in its name; decrypting it with the
        // password gives the saved JSON.
        val saved = FullBackup.decrypt(backups().first { !it.name.contains("-auto-") }.readBytes(), "sauve-123".toCharArray())
        assertEquals("Bureau", saved.getJSONArray("routers").getJSONObject(0).getString("name"))
    }

    @Test
    fun restoreAddsWhatIsMissingOnce() {
        routersPage()
        field("Mot de passe de sauvegarde", "sauve-123")
        press("Définir le mot de passe")
        waitFor("Mot de passe de sauvegarde enregistré.")
        press("Sauvegarder maintenant")
        waitFor("Sauvegarde faite : 1 routeur(s)", substring = true)
        val file = backups().single()

        scrollTo("Bureau")
        // The "Supprimer" inside the row that holds "Bureau", then the one inside the confirmation
        // dialog.
        compose.onNode(hasText("Supprimer") and hasAnyAncestor(hasAnyChild(hasText("Bureau")))).performClick()
        compose.onNode(hasText("Supprimer") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Bureau")).fetchSemanticsNodes().isEmpty() }

        fun restore(password: String) {
            field("Mot de passe du fichier", password)
            press("Restaurer une sauvegarde")
            // Waits for idle so the file picker has been launched before its request is read from
            // the shadow.
            compose.waitForIdle()
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            // Answers the picker with RESULT_OK and the backup file's URI, as a chosen document
            // would.
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        restore("mauvais-1")
        waitFor("Restauration impossible : Mot de passe de sauvegarde incorrect (ou fichier abîmé).")
        restore("sauve-123")
        waitFor("1 routeur(s)", substring = true)
        showRow("Bureau")
        // A second restore finds the router already here and adds nothing.
        restore("sauve-123")
        waitFor("0 routeur(s)", substring = true)
        // One "Bureau" after the second restore means no duplicate was added.
        assertEquals(1, compose.onAllNodes(hasText("Bureau")).fetchSemanticsNodes().size)
    }

    @Test
    fun superAdministratorManagesAccountsOptionsAndItsPassword() {
        // Local mode: the panel's own accounts sign in, and a super account reaches its space.
        System.clearProperty("kawar.central")
        // The account is written straight to the database with its password encrypted by
        // MikhmonCipher, so the sign-in form can use it.
        runBlocking {
            KawarDatabase.getDatabase(compose.activity).accountDao().insertAccount(
                PanelAccount("chef@mail.example", "Chef", MikhmonCipher.encrypt("chef-pass-1"), "super", true, "Niger", 1, 0L)
            )
        }
        type("E-mail", "chef@mail.example")
        type("Mot de passe", "chef-pass-1")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        openFromMenu("Espace super-administrateur")
        waitFor("Ajouter un accès")

        field("E-mail du compte", "caisse@mail.example")
        // "123" has 3 characters, under the 4 required.
        field("Mot de passe du compte", "123")
        press("Ajouter l'accès")
        waitFor("Le mot de passe doit comporter au moins 4 caractères.")
        field("Mot de passe du compte", "caisse-1")
        press("Ajouter l'accès")
        waitFor("Accès enregistré pour caisse@mail.example.")
        // A row reads e-mail · role · state, so each change shows up as new row text.
        showRow("caisse@mail.example · operator · actif")
        // The account's card, not the form that still holds its address.
        fun onAccount(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(hasAnyChild(hasText("caisse@mail.example") and !hasSetTextAction())))
            .performSemanticsAction(SemanticsActions.OnClick)
        onAccount("viewer")
        showRow("caisse@mail.example · viewer · actif")
        onAccount("Désactiver")
        showRow("caisse@mail.example · viewer · désactivé")
        onAccount("Supprimer")
        waitFor("Compte caisse@mail.example supprimé.")
        // The super-admin's own row offers no removal.
        scrollTo(KawarDatabase.SUPER_EMAIL)
        // No "Supprimer" node sits under the super-admin's own row.
        assertEquals(0, compose.onAllNodes(hasText("Supprimer") and hasAnyAncestor(hasAnyChild(hasText(KawarDatabase.SUPER_EMAIL)))).fetchSemanticsNodes().size)

        scrollTo("Inscription sur invitation uniquement")
        // The options' first switch is this one.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        field("Délai de session (minutes)", "10")
        field("Quantité par défaut", "25")
        press("Enregistrer les options")
        waitFor("Options enregistrées.")

        // "abc" has 3 characters, under the 4 required for the super password.
        field("Nouveau mot de passe super-admin", "abc")
        press("Changer le mot de passe super-admin")
        waitFor("Le mot de passe super doit comporter au moins 4 caractères.")
        field("Nouveau mot de passe super-admin", "kawar-neuf-1")
        press("Changer le mot de passe super-admin")
        waitFor("Mot de passe super-admin mis à jour.")

        openFromMenu("Déconnexion")
        // The saved option closes sign-up; the super-admin signs in under its alias with the new password.
        compose.onNodeWithText("Créer un compte").performClick()
        type("E-mail", "moussa@mail.example")
        type("Mot de passe", "secret-12")
        compose.onNodeWithText("Créer mon compte").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Sign-up is refused because the invitation-only option was saved above.
        waitFor("Inscription sur invitation uniquement.")
        compose.onNodeWithText("J'ai déjà un compte").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The alias signs in with the password changed above, not with the old one.
        type("E-mail", KawarDatabase.SUPER_ALIAS)
        type("Mot de passe", "kawar-neuf-1")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        // The saved session timeout and a whole number typed into a cleared field read back as typed.
        openFromMenu("Espace super-administrateur")
        waitFor("Ajouter un accès")
        scrollTo("Délai de session (minutes)")
        // Both fields read back the values saved before signing out.
        compose.onNodeWithText("Délai de session (minutes)").assert(hasText("10"))
        scrollTo("Quantité par défaut")
        compose.onNodeWithText("Quantité par défaut").assert(hasText("25"))
    }

    @Test
    fun menuSheetThemeLanguageAndAppLock() {
        connect()
        // Choosing "Sable" from the menu is checked through KawarThemes.current.
        openFromMenu("Sable")
        compose.waitUntil(5_000) { KawarThemes.current.label == "Sable" }
        // The language choice is checked in the saved preferences, not on screen.
        compose.onNode(hasTestTag("language-en")).performScrollTo().performClick()
        compose.waitUntil(5_000) { LanguagePreferences(compose.activity).read() == AppLanguage.ENGLISH }
        // The code is set as the lock's settings dialog sets it: that dialog never settles under this host.
        AppLockStore.setPin(compose.activity, "2580")
        // Leaving the app arms the lock; the code opens it again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Dropping to CREATED and resuming again arms the lock, so the PIN screen is expected.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Entrez votre code à 4 chiffres")
        // The digits are entered in the same order as the PIN, 2580.
        listOf("2", "5", "8", "0").forEach { compose.onNodeWithText(it).performClick() }
        waitFor("MikroTik")
    }
}
