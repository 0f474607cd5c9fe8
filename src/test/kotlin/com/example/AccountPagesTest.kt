/*
 * Drives the central account pages from the menu sheet against the test server, through the
 * helpers PageTestBase provides. Each test signs in, opens a page and acts on it, then checks one
 * of three things: text on screen, the intent the app started, or what the server recorded. Pages
 * fill in after server answers, so the helpers poll with waitUntil and timeouts. They retry
 * scrolls until a row exists, or swipe until text appears.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextInput
import com.example.notification.CentralNotificationDevice
import com.example.notification.FcmSubscriptionManager
import com.example.notification.KawarFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The central account pages of the menu sheet, against the stand-in central server. */
class AccountPagesTest : PageTestBase() {
    /**
     * The default credentials are an account the server knows, with a trial;
     * aFreshAccountStartsItsTrialOnce creates its own account first.
     */
    private fun signIn(email: String = "gerant@mail.example", password: String = "secret-1") {
        type("E-mail", email)
        type("Mot de passe", password)
        compose.onNodeWithText("Se connecter").performClick()
        // Sign-in is done once the empty dashboard text appears.
        waitFor("Aucun routeur connecté")
        // The inbox is read with the notification token that the sign-in stores a moment later.
        compose.waitUntil(10_000) { CentralNotificationDevice.load(compose.activity) != null }
    }

    // The subscription page holds a row of plans too, so its own list is named.
    // A row that follows a server answer may come a moment later.
    private fun clickOnPage(text: String) {
        // performScrollToNode throws while the row is absent. runCatching turns each throw into
        // another try, for up to 15 s.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasTestTag("subscription")).performScrollToNode(hasText(text)) }.isSuccess }
        compose.onNodeWithText(text).performClick()
    }

    // Rows below the fold come into view as the page is swiped up.
    private fun seeOnPage(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        // Each check that finds nothing swipes the "subscription" list up once, so the search
        // moves down the page between tries.
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty().also { found ->
            if (!found) compose.onNode(hasTestTag("subscription")).performTouchInput { swipeUp() }
        }
    }

    /**
     * Takes started activities off the shadow's queue until it returns null, and keeps the last
     * one. last() throws if no activity was started.
     */
    private fun lastOpened(): Intent = generateSequence { shadowOf(compose.activity).nextStartedActivity }.last()

    @Test
    fun ordersAPlanThatStaysPendingAfterThePaymentReport() {
        // Ordering PRO creates invoice F-00001 and sends it to WhatsApp. Reporting payment leaves
        // the invoice under review and the plan on the trial. A second order then creates F-00002.
        signIn()
        openFromMenu("Mon abonnement & forfaits")
        waitFor("Essai gratuit")
        compose.onNodeWithText("PRO").performClick()
        clickOnPage("Confirmer ma commande")
        waitFor("Facture F-00001 créée", substring = true)
        // The order goes to WhatsApp with the invoice to pay; the app's part ends at the link.
        val whatsApp = lastOpened().data.toString()
        // Checks that the link is a wa.me link and that its decoded "text" parameter names the
        // invoice.
        assertTrue(whatsApp, whatsApp.startsWith("https://wa.me/") && "F-00001" in android.net.Uri.parse(whatsApp).getQueryParameter("text")!!)

        clickOnPage("J'ai payé")
        // The dialog repeats the "J'ai payé" label. The match is limited to nodes inside the
        // dialog and clicked through its semantics action.
        compose.onNode(hasText("J'ai payé") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        seeOnPage("En attente de vérification", substring = true)
        // Billing never pays: the invoice stays under review and the plan is still the trial.
        seeOnPage("En vérification")
        // The plan name is at the top of the list, so the list goes back to index 0.
        compose.onNode(hasTestTag("subscription")).performScrollToIndex(0)
        waitFor("Essai gratuit")

        clickOnPage("Commander l'ajout")
        // The result message shows at the top. Each try scrolls back there before looking.
        compose.waitUntil(15_000) {
            compose.onNode(hasTestTag("subscription")).performScrollToIndex(0)
            compose.onAllNodes(hasText("Facture F-00002 créée", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aFreshAccountStartsItsTrialOnce() {
        // The account is made with trial = false, so the page starts with no active subscription.
        server.account("neuf@mail.example", "secret-2", trial = false)
        signIn("neuf@mail.example", "secret-2")
        openFromMenu("Mon abonnement & forfaits")
        waitFor("Aucun abonnement actif")
        clickOnPage("Démarrer mes 3 jours d’essai")
        waitFor("Essai gratuit")
        // Once the trial has started, its button is gone, so it cannot be started twice.
        compose.onNodeWithText("Démarrer mes 3 jours d’essai").assertDoesNotExist()
    }

    @Test
    fun alertsOffOnThisPhoneReachTheServer() {
        signIn()
        // The sign-in registers this phone with its alerts on.
        compose.waitUntil(10_000) { server.device("gerant@mail.example")?.optBoolean("deactivated") == false }
        openFromMenu("Notifications")
        waitFor("Alertes sur ce téléphone")
        server.notify("gerant@mail.example", "n-1", "Maintenance prévue", "Coupure ce soir.", "info")
        // The notice is added on the server after the page opened, so it shows only after the
        // refresh.
        compose.onNodeWithText("Actualiser").performSemanticsAction(SemanticsActions.OnClick)
        // The feed stands below the topics' switches.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasTestTag("notifications")).performScrollToNode(hasText("Maintenance prévue")) }.isSuccess }
        // Back at the top, the first toggleable node is taken to be this phone's alert switch.
        compose.onNode(hasTestTag("notifications")).performScrollToIndex(0)
        compose.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Turning it off is expected to reach the server as deactivated = true for this account's
        // device.
        compose.waitUntil(10_000) { server.device("gerant@mail.example")?.optBoolean("deactivated") == true }
    }

    @Test
    fun securityPushesComeOnceTheirTopicIsOnAndTheFeedLabelsTopics() {
        signIn()
        // Posted before the page opens, so it comes in with the inbox read.
        server.notify("gerant@mail.example", "n-1", "Bienvenue", "…", "info")
        openFromMenu("Notifications")
        // The page reads the inbox first, which replaces the feed: the pushes come after it.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasTestTag("notifications")).performScrollToNode(hasText("Bienvenue")) }.isSuccess }
        // The service is created through Robolectric. The push helper sends it data messages with
        // the fields id, channel, title and body.
        val service = Robolectric.buildService(KawarFirebaseMessagingService::class.java).create().get()
        fun push(id: String, channel: String, title: String) = service.onMessageReceived(
            RemoteMessage.Builder("kawar@fcm.example").addData("id", id).addData("channel", channel).addData("title", title).addData("body", "…").build(),
        )
        // Off by default: the push is dropped until the user turns the topic on.
        push("s-1", "hotspot_security", "Connexion refusée")
        compose.onNode(hasTestTag("notifications")).performScrollToNode(hasTestTag("topic-hotspot_security"))
        // Turns the hotspot_security topic on by clicking its tagged switch.
        compose.onNode(hasTestTag("topic-hotspot_security")).performSemanticsAction(SemanticsActions.OnClick)
        push("s-2", "hotspot_security", "Connexion anormale")
        // No switch is pressed for promos, yet this push is expected on the feed with its "OFFRE"
        // label.
        push("p-1", "hotspot_promos", "Bonus du week-end")
        compose.onNode(hasTestTag("notifications")).performScrollToNode(hasText("Connexion anormale"))
        compose.onNode(hasText("Connexion anormale") and hasText("SÉCURITÉ")).assertExists()
        compose.onNode(hasTestTag("notifications")).performScrollToNode(hasText("Bonus du week-end"))
        compose.onNode(hasText("Bonus du week-end") and hasText("OFFRE")).assertExists()
        // The s-1 push, sent before the topic was on, must be missing from the recent list too,
        // not just from the screen.
        assertTrue(FcmSubscriptionManager.getInstance(compose.activity).recentNotifications.value.none { it.id == "s-1" })
    }

    @Test
    fun updatesShowTheReleaseAndOpenItsDownload() {
        // Release 2.0.0, code 32, with minRequiredVersionCode 0 and one note.
        server.release = JSONObject().put("available", true).put("versionCode", 32).put("versionName", "2.0.0")
            .put("minRequiredVersionCode", 0).put("apkUrl", "https://download.example/kawar.apk")
            .put("notes", JSONArray().put("Tickets plus rapides"))
        signIn()
        openFromMenu("Mises à jour de l'application")
        // The page joins the name and the code as "2.0.0 (32)".
        waitFor("Nouvelle version disponible : 2.0.0 (32)")
        // Each note is shown on its own line, after a bullet.
        compose.onNodeWithText("• Tickets plus rapides").assertExists()
        compose.onNodeWithText("Ouvrir le téléchargement officiel").performClick()
        assertEquals("https://download.example/kawar.apk", lastOpened().data.toString())
    }

    @Test
    fun supportGetsTheRouterAndAnswers() {
        // connect() rather than signIn(), so the support message carries the router's context
        // ("Bureau", board, RouterOS).
        connect()
        openFromMenu("Assistance directe")
        waitFor("L'équipe vous répond ici.", substring = true)
        compose.onNode(hasTestTag("support-text")).performTextInput("Le hotspot ne répond plus")
        compose.onNode(hasTestTag("support-send")).performSemanticsAction(SemanticsActions.OnClick)
        // Waits until the server holds exactly one message from this account.
        compose.waitUntil(10_000) { server.support("gerant@mail.example").length() == 1 }
        val context = server.support("gerant@mail.example").getJSONObject(0).getJSONObject("context")
        assertEquals("Bureau", context.getString("router"))
        assertTrue(context.has("board") && context.has("routerOs"))

        server.reply("gerant@mail.example", "Redémarrez le MikroTik, puis réessayez.")
        // The reply shows after leaving for the dashboard and opening the page again.
        compose.onNode(hasTestTag("nav-dashboard")).performClick()
        openFromMenu("Assistance directe")
        waitFor("Redémarrez le MikroTik, puis réessayez.")
    }

    @Test
    fun aboutShowsTheCentralTermsAndSupportPhone() {
        // The legal texts and phone number set on the server are expected on the page as given.
        server.legal = JSONObject().put("aboutTitle", "À propos de KAWAR").put("aboutBody", "Gestion de hotspots MikroTik.")
            .put("termsBody", "Conditions d'utilisation du service.").put("termsVersion", "3")
        server.supportPhone = "+22790000001"
        signIn()
        openFromMenu("À propos & conditions")
        waitFor("Gestion de hotspots MikroTik.")
        waitFor("Conditions d'utilisation du service.", substring = true)
        waitFor("Contacter l’assistance : +22790000001")
    }
}
