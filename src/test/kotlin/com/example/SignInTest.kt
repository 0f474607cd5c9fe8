/*
 * Runs the app's start screens on Robolectric against a central server started for each test
 * instance. The server's setting is published as the kawar.central system property before the
 * compose rule launches MainActivity, and it is cleared after each test. One test walks the
 * account path: an empty-form refusal, sign-up, mail confirmation, a wrong and then a right
 * password, page navigation and logout. The other sets a release that demands a newer build and
 * recreates the activity. The init block resets the view model factory's static instance, so each
 * test's view model uses this test's application.
 */
package com.example

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.URL
import org.json.JSONObject
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.central.CentralServer

/** The start against the stand-in central server: sign-up, refusals, sign-in, navigation, logout. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SignInTest {
    // Started before the rule launches MainActivity, so the app sees the central setting.
    private val server = CentralServer.start().also { System.setProperty("kawar.central", it.setting) }

    // As in PageTestBase: each test's view model gets this test's application.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    /**
     * Properties initialise in declaration order, so the server and the property exist before this
     * rule launches the activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        // Cleared so that a later test does not read this server's setting.
        System.clearProperty("kawar.central")
        server.stop()
    }

    /**
     * Waits up to 30 s for any node with the text, matched whole or as a substring.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).run { performTextClearance(); performTextInput(text) }

    @Test
    fun accountSignsInReachesDashboardAndLogsOut() {
        compose.onNodeWithText("Se connecter").assertIsDisplayed()
        compose.onNodeWithText("Se connecter").performClick()
        // With both fields empty, the press is refused with the required-fields message.
        compose.onNodeWithText("E-mail et mot de passe requis.").assertIsDisplayed()

        compose.onNodeWithText("Créer un compte").performClick()
        type("Nom complet", "Awa")
        type("E-mail", "awa@mail.example")
        type("Mot de passe", "secret-1")
        compose.onNodeWithText("Créer mon compte").performScrollTo().performClick()
        // The sign-up puts a link in the server's mailbox under the account's address; reading it
        // with readText performs the confirmation request.
        compose.waitUntil(15_000) { "awa@mail.example" in server.mailbox }
        // The user opens the confirmation link of the mail.
        URL(server.mailbox.getValue("awa@mail.example")).readText()
        compose.onNodeWithText("J'ai déjà un compte").performScrollTo().performClick()

        // Past the forms' switch, a touch right after typing may be lost: the button is pressed through its action.
        type("Mot de passe", "wrong-1")
        compose.onNodeWithText("Se connecter").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("E-mail ou mot de passe incorrect", substring = true)
        type("Mot de passe", "secret-1")
        compose.onNodeWithText("Se connecter").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Aucun routeur connecté")

        // The bottom bar's tab opens the generation page.
        compose.onNodeWithText("Générer").performClick()
        compose.onNodeWithText("Quantité de tickets").assertExists()
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithText("Routeurs").performClick()
        // Déconnexion disappearing shows that the menu has closed before the Routeurs page is
        // checked.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Déconnexion").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Routeurs").assertIsDisplayed()
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithText("Déconnexion").performScrollTo().performClick()
        waitFor("Se connecter")
    }

    @Test
    fun releaseRequiringANewerVersionBlocksTheApp() {
        // The release sets the minimum required version code; recreating the activity below makes
        // the app read it at start.
        server.release = JSONObject().put("versionCode", 40).put("minRequiredVersionCode", 40).put("apkUrl", "https://localhost/kawar.apk")
        // The release is read when the app starts.
        compose.activityRule.scenario.recreate()
        waitFor("Mise à jour obligatoire")
        // The update screen replaces the sign-in form entirely, leaving no Se connecter node.
        compose.onAllNodesWithText("Se connecter").assertCountEquals(0)
    }
}
