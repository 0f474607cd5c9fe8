/*
 * Registers a panel account in local mode and signs it in. It then checks that the account stays
 * on the awaiting-approval screen, even when the activity is resumed with the notification extra,
 * before signing out.
 */
package com.example

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Local mode (no central setting): a self-registered panel account waits for approval. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class LocalSignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 15 seconds for any node showing exactly this text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun registeredAccountWaitsForApproval() {
        compose.onNodeWithText("Créer un compte").performClick()
        compose.onNodeWithText("E-mail").performTextInput("moussa@mail.example")
        compose.onNodeWithText("Mot de passe").performTextInput("secret-1")
        compose.onNodeWithText("Créer mon compte").performScrollTo().performClick()
        waitFor("Compte créé. Connectez-vous.")
        // The form keeps the address and password just registered.
        compose.onNodeWithText("J'ai déjà un compte").performScrollTo().performClick()
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Compte en attente")
        // A tapped notification leaves an account awaiting approval on its page.
        compose.runOnUiThread { compose.activity.intent.putExtra("open_notifications", true) }
        // Moving to STARTED and then RESUMED runs the activity's resume path with the extra set,
        // as after a tapped notification.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        // The awaiting-approval screen is still shown.
        compose.onNodeWithText("Compte en attente").assertExists()
        compose.onNodeWithText("Déconnexion").performClick()
        waitFor("Se connecter")
    }
}
