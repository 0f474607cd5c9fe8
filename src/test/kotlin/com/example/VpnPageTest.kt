/*
 * Drives the VPN page through Compose UI tests against the test router and central server:
 * installing and removing the tunnel, the manual RouterOS 6 code, the card shown when the plan
 * lacks the VPN, and creating, revoking and redeeming access codes. The init block makes the
 * server report the VPN as visible for every test, and includeVpn adds the remoteVpn feature to
 * the main account's entitlement. Tests that share call openVpnAndInstall first, and share returns
 * the generated code that the last test redeems under a second account. Assertions read the
 * router's rows directly to check what the app wrote or removed.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The VPN page against the stand-in router and the stand-in central VPN API. */
class VpnPageTest : PageTestBase() {
    /**
     * Set in the constructor, so every test instance starts with the VPN shown; only the plan's
     * features differ between tests.
     */
    init { server.vpnPresentation = JSONObject().put("vpnVisible", true) }

    // Billing never pays in the stand-in; the test gives the account the VPN, as a paid plan would.
    private fun includeVpn() {
        // Reads the server's private accounts map by reflection: if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and the test fails before any UI runs.
        val accounts = server.javaClass.getDeclaredField("accounts").apply { isAccessible = true }.get(server) as Map<*, *>
        // The !! throws if the server holds no account under this key.
        val account = accounts["gerant@mail.example"]!!
        // The entitlement JSONObject is changed in place, so later requests from the app see
        // remoteVpn; each test calls this before connect().
        val entitlement = account.javaClass.getDeclaredField("entitlement").apply { isAccessible = true }.get(account) as JSONObject
        entitlement.getJSONObject("features").put("remoteVpn", true)
    }

    private fun openVpnAndInstall() {
        compose.onNode(hasTestTag("nav-vpn")).performClick()
        // Waits up to 15 s for the install button to be composed, so the click does not run before
        // the page has loaded.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("vpn-auto-install")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("vpn-auto-install")).performClick()
        // The install waits on the router's script on the main thread: the test's clock moves on meanwhile.
        compose.waitUntil(30_000) {
            // Each poll advances the paused main looper by 500 ms, which lets delayed main-thread
            // work run; without it the success text would not appear within the 30 s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.onAllNodes(hasText("VPN installé sur ce MikroTik", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Types the person's name, presses Partager, waits for the confirmation and returns the access
     * code read from the screen.
     */
    private fun share(person: String): String {
        type("Nom de la personne", person)
        // Once the install has moved the looper's clock on, touches after typing are lost: the
        // buttons are pressed through their click action.
        compose.onNodeWithText("Partager").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Accès créé pour « $person »", substring = true, timeout = 30_000)
        // Flattens the texts of every node containing KWR- and keeps the first that fully matches
        // two four-character groups. The literal KWR-XXXX-XXXX also matches the regex, since X is
        // a word character, so it is excluded by name. first throws NoSuchElementException when no
        // code is shown.
        return compose.onAllNodes(hasText("KWR-", substring = true)).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .first { Regex("KWR-\\w{4}-\\w{4}").matches(it) && it != "KWR-XXXX-XXXX" }
    }

    /**
     * Matches only nodes inside a dialog, because the same label (such as Retirer) is also on the
     * page's own button; a plain text match would find two nodes and the click would fail.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun installsTheTunnelOnRouterOs7AndRemovesIt() {
        includeVpn()
        connect()
        openVpnAndInstall()
        // single() asserts that exactly one WireGuard interface was created; its name is part of
        // the firewall comment and of the removal check.
        val tunnel = router.rows("/interface/wireguard").single()["name"]!!
        // The API firewall rule is tagged KAWAR-VPN-<tunnel>-api, so a tunnel named wg1 gives
        // KAWAR-VPN-wg1-api.
        assertTrue(router.rows("/ip/firewall/filter").any { it["comment"] == "KAWAR-VPN-$tunnel-api" })
        // The installer script does not stay on the router.
        assertTrue(router.rows("/system/script").isEmpty())

        compose.onNode(hasTestTag("vpn-auto-remove")).performClick()
        dialogButton("Retirer")
        // The exact message includes the count of items removed, here 4.
        waitFor("VPN retiré de ce MikroTik (4 éléments).", timeout = 30_000)
        // In each of the three menus no row may still carry a KAWAR-VPN comment or the tunnel's
        // name; orEmpty lets rows without a comment count as clean.
        assertTrue(listOf("/interface/wireguard", "/interface/wireguard/peers", "/ip/address").all { menu -> router.rows(menu).none { "KAWAR-VPN" in it["comment"].orEmpty() || it["name"] == tunnel } })
    }

    @Test
    fun manualCodeForRouterOs6() {
        includeVpn()
        connect()
        openFromMenu("Mon abonnement & forfaits")
        // Scrolls the container tagged subscription until the toggle is on screen, because a click
        // on a node outside the viewport does not reach it.
        compose.onNode(hasTestTag("subscription")).performScrollToNode(hasTestTag("vpn-manual-toggle"))
        compose.onNode(hasTestTag("vpn-manual-toggle")).performClick()
        compose.onNode(hasTestTag("subscription")).performScrollToNode(hasText("Code complet (secours)"))
        compose.onNodeWithText("Code complet (secours)").performClick()
        // Picking RouterOS 6 in the version dialog makes the full code an ovpn-client command
        // instead of a WireGuard one.
        dialogButton("RouterOS 6")
        waitFor("/interface ovpn-client add", substring = true)
        compose.onNode(hasTestTag("subscription")).performScrollToNode(hasText("Code de retrait"))
        compose.onNodeWithText("Code de retrait").performClick()
        // The removal code for the same version is expected to hold the matching remove command.
        waitFor("/interface ovpn-client remove", substring = true)
    }

    @Test
    fun withoutTheVpnInThePlanTheCardLeadsToTheSubscription() {
        // No includeVpn here, so the plan lacks remoteVpn.
        connect()
        // The dashboard holds the same card.
        compose.onNode(hasTestTag("vpn-home-card")).assertExists()
        compose.onNodeWithText("RouterOS 6 et 7").assertExists()
        compose.onNode(hasTestTag("nav-vpn")).performClick()
        waitFor("Votre forfait actuel n'inclut pas le VPN.")
        // Without the feature the install button must not be composed at all.
        compose.onNode(hasTestTag("vpn-auto-install")).assertDoesNotExist()
        compose.onNodeWithText("Voir mon abonnement").performClick()
        // The trial offer confirms that the card's button opened the subscription page.
        waitFor("Essai gratuit")
    }

    @Test
    fun sharesAreListedAndRevoked() {
        includeVpn()
        connect()
        openVpnAndInstall()
        share("Awa Diop")
        // Sharing creates exactly one router user; its name starts with the hyphenated,
        // lower-cased person name, and it belongs to the write group.
        val account = router.rows("/user").single()
        assertTrue(account["name"]!!.startsWith("awa-diop-") && account["group"] == "write")
        compose.onNodeWithText(account["name"]!!).assertExists()

        // This Retirer is the share list's button; the dialog that follows asks for confirmation
        // before anything is removed.
        compose.onNodeWithText("Retirer").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Retirer cet accès ?").assertExists()
        dialogButton("Retirer")
        waitFor("Accès de « Awa Diop » retiré.", timeout = 30_000)
        // Revoking deletes the router user, not only the listed entry.
        assertTrue(router.rows("/user").isEmpty())
        compose.onNodeWithText(account["name"]!!).assertDoesNotExist()
    }

    @Test
    fun aReceivedCodeAddsTheSharedRouter() {
        includeVpn()
        connect()
        openVpnAndInstall()
        val code = share("Moussa")
        // Closes the code panel; the next line checks that the code is gone from the screen before
        // signing out.
        compose.onNodeWithText("Fermer").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(code).assertDoesNotExist()
        openFromMenu("Déconnexion")

        // Registers a second account on the server, which then signs in with no router of its own.
        server.account("ami@mail.example", "secret-2")
        type("E-mail", "ami@mail.example")
        type("Mot de passe", "secret-2")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        compose.onNode(hasTestTag("nav-vpn")).performClick()
        // A truncated code is expected to be refused with the format message.
        type("Code reçu", "KWR-2345")
        compose.onNodeWithText("Ajouter cet accès").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Code incomplet : il a la forme KWR-XXXX-XXXX.")
        // The lower-cased code must be accepted, so redeeming cannot depend on upper case.
        type("Code reçu", code.lowercase())
        compose.onNodeWithText("Ajouter cet accès").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Accès à « Bureau » ajouté (partagé par gerant@mail.example).", substring = true, timeout = 30_000)
        // The router is saved with its tunnel address and the person's own router account.
        openFromMenu("Routeurs")
        // The saved router shows API port 8728 and a router user starting with the person's
        // hyphenated name, as created by the share.
        waitFor(":8728 · moussa-", substring = true)
        compose.onNode(hasText("10.76.", substring = true)).assertExists()
    }
}
