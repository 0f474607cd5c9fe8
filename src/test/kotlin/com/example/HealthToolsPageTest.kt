package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.example.util.ArchiveFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.downloads.PackageServer

/** Health and repairs, tools and automations, the hotspot wizard and the RouterOS version change, on the stand-in router. */
class HealthToolsPageTest : PageTestBase() {
    /**
     * A fresh folder for each test, deleted afterwards by JUnit.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    // Buttons are pressed through their click action: a snackbar may lie over the list's last row.
    private fun press(button: SemanticsMatcher) {
        // Starting from index 0 makes every search begin at the list's top, whatever an earlier
        // step scrolled to.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0).performScrollToNode(button)
        compose.onNode(button).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Requiring a click action skips a plain label that bears the same words.
     */
    private fun press(text: String) = press(hasText(text) and hasClickAction())

    // A button inside the card that shows [card], among the others alike.
    private fun cardButton(card: String, label: String) = press(hasText(label) and hasClickAction() and hasAnyAncestor(hasAnyChild(hasText(card))))

    // Rows of a lazy list exist only once brought into view.
    private fun waitInList(text: String, substring: Boolean = false, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        // A failed scroll throws, so runCatching turns each attempt into true or false, and
        // waitUntil keeps retrying until the timeout.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    @Test
    fun healthCheckShowsFindingsAndRepairsOneThenAll() {
        connect()
        openFromMenu("Santé")
        press("Lancer le bilan")
        waitInList("Services non sécurisés ouverts : telnet, ftp")
        waitInList("Aucun serveur DNS")
        // The stand-in has no uplink: its ping goes unanswered.
        waitInList("Le routeur n'a pas accès à Internet")
        cardButton("Services non sécurisés ouverts : telnet, ftp", "Réparer maintenant")
        waitFor("✓ Fermer telnet et FTP")
        // The repaired finding must leave the list, not just gain a tick.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Services non sécurisés ouverts : telnet, ftp")).fetchSemanticsNodes().isEmpty() }
        // Both services are expected to be disabled on the router afterwards.
        assertEquals(listOf("true", "true"), router.rows("/ip/service").filter { it["name"] in setOf("telnet", "ftp") }.map { it["disabled"] })
        // "Tout réparer" runs the safe repairs left: the DNS servers come back.
        press("Tout réparer")
        waitFor("réparation(s) effectuée(s)", substring = true)
        // Exactly one DNS row, with both servers in a comma-separated list.
        assertEquals("1.1.1.1,8.8.8.8", router.rows("/ip/dns").single()["servers"])
        // The inverse of waitInList: waits until the row can no longer be scrolled to.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0).performScrollToNode(hasText("Aucun serveur DNS")) }.isFailure }
    }

    @Test
    fun archiveLightensTheRouterAndTheResetLeadsToTheWizard() {
        // The archive file goes to a folder of the test: Robolectric's MediaStore cannot open a file descriptor on Java 17.
        ArchiveFile.testDir = tmp.root
        // used-1 has spent its whole 1h limit, so it counts as expired; fresh-1 has no uptime and
        // stays.
        router.add("/ip/hotspot/user", mapOf("name" to "used-1", "password" to "1", "limit-uptime" to "1h", "uptime" to "1h", "comment" to ""))
        router.add("/ip/hotspot/user", mapOf("name" to "fresh-1", "password" to "2", "limit-uptime" to "1h", "comment" to ""))
        connect()
        openFromMenu("Santé")
        // onNode requires a single match, so this is the page's one toggle, the auto-archive
        // switch checked below through shared preferences.
        compose.onNode(isToggleable()).performClick()
        press("Archiver puis alléger")
        compose.onNodeWithText("Archiver puis alléger le routeur ?").assertExists()
        // The dialog repeats the button's label, so its confirm button is told apart by the dialog
        // title among its ancestors.
        compose.onNode(hasText("Archiver puis alléger") and hasAnyAncestor(hasAnyChild(hasText("Archiver puis alléger le routeur ?")))).performClick()
        waitFor("1 ticket(s) expiré(s)", substring = true)
        assertEquals(listOf("fresh-1"), router.rows("/ip/hotspot/user").map { it["name"] })
        // The folder holds a single file, in which the expired ticket is written as JSON.
        assertTrue(tmp.root.listFiles()!!.single().readText().contains("\"name\":\"used-1\""))
        // The switch is kept: a new page shows it on.
        assertTrue(compose.activity.getSharedPreferences("kawar_backup", 0).getBoolean("auto-archive", false))
        // The reset button leads to the hotspot wizard, recognised by its client-interface field.
        press("Remettre le hotspot à neuf (tickets conservés)")
        waitFor("Interface des clients")
    }

    @Test
    fun readToolRunsAndWriteToolWaitsForTheRoutersName() {
        connect()
        openFromMenu("Automatiser")
        cardButton("Résolveurs DNS", "Lancer")
        // The read tool shows its result in a dialog, which must be closed before the next card is
        // used.
        waitFor("allow-remote-requests : true", substring = true)
        compose.onNodeWithText("Fermer").performClick()
        cardButton("Vider le cache DNS", "Exécuter…")
        type("Nom du routeur", "Kiosque")
        // The write tool stays locked while the typed name differs from the connected router's
        // name, Bureau.
        compose.onNodeWithText("Confirmer").assertIsNotEnabled()
        type("Nom du routeur", "Bureau")
        cardButton("Vider le cache DNS", "Confirmer")
        waitFor("✓ Vider le cache DNS : fait.")
        assertEquals("0KiB", router.rows("/ip/dns").single()["cache-used"])
    }

    @Test
    fun automationsAndBoosterInstallThenRemove() {
        // A rule of the user's own, which must survive both the booster's install and its removal.
        router.add("/ip/firewall/filter", mapOf("chain" to "input", "action" to "accept", "comment" to "mine"))
        connect()
        openFromMenu("Automatiser")
        cardButton("Redémarrage quotidien", "Installer")
        waitFor("✓ Automatisation installée", substring = true)
        // The daily restart is a scheduler entry named kawar-auto-power starting at 04:00.
        assertEquals("04:00:00", router.rows("/system/scheduler").single { it["name"] == "kawar-auto-power" }["start-time"])
        cardButton("Booster", "Installer le booster")
        waitFor("Booster installé", substring = true)
        compose.onNodeWithText("Fermer").performClick()
        // The booster's drop rule goes first and carries the router's own settings.
        assertTrue(router.rows("/ip/firewall/filter").first()["comment"]!!.startsWith("kawar-auto-boost|tcp=1d"))
        // Installing the booster also leaves telnet disabled.
        assertEquals("true", router.rows("/ip/service").single { it["name"] == "telnet" }["disabled"])
        cardButton("Booster", "Retirer le booster")
        waitFor("Booster retiré", substring = true)
        // Removal deletes only the booster's rules, and the connection-tracking timeout is back at
        // 1d, the value its comment carried.
        assertEquals(listOf("mine"), router.rows("/ip/firewall/filter").map { it["comment"] })
        assertEquals("1d", router.rows("/ip/firewall/connection/tracking").single()["tcp-established-timeout"])
        cardButton("Redémarrage quotidien", "Retirer")
        waitFor("Automatisation retirée.")
        assertTrue(router.rows("/system/scheduler").none { it["name"] == "kawar-auto-power" })
    }

    @Test
    fun sshReliefReachesItsConnectionAndShowsItsFailure() {
        connect()
        openFromMenu("Automatiser")
        // No SSH server answers for the stand-in: the client's own failure is what shows.
        cardButton("Ralentit à 3 minutes les planificateurs « Monitor Profile » trop fréquents, sans rien supprimer.", "Alléger par SSH")
        // Only the message prefix is matched, since the rest is the SSH client's own error text.
        waitFor("SSH injoignable : ", substring = true, timeout = 30_000)
    }

    @Test
    fun wizardRebuildsTheHotspotAndKeepsTheTickets() {
        // An old hotspot on ether2 and a ticket bound to it, so the test can check that the wizard
        // reuses the interface and moves the ticket to the server all.
        router.add("/ip/hotspot", mapOf("name" to "old-hs", "interface" to "ether2", "profile" to "default"))
        router.add("/ip/hotspot/user", mapOf("name" to "t-1", "password" to "1", "server" to "old-hs", "comment" to ""))
        connect()
        openFromMenu("Hotspot neuf (tickets conservés)")
        // The wizard proposes the existing hotspot's interface.
        waitFor("ether2")
        type("Nom du portail (ex. wifi.portail.example)", "wifi.kiosque.example")
        type("Nom du WiFi", "Kiosque WiFi")
        press("Remettre le hotspot à neuf")
        waitFor("Hotspot prêt", timeout = 30_000)
        // The old hotspot is replaced by a single one, named kawar-hotspot, on the same interface.
        assertEquals(listOf("kawar-hotspot" to "ether2"), router.rows("/ip/hotspot").map { it["name"] to it["interface"] })
        assertEquals("wifi.kiosque.example", router.rows("/ip/hotspot/profile").single { it["name"] == "kawar-hsprof" }["dns-name"])
        assertEquals("all", router.rows("/ip/hotspot/user").single()["server"])
        assertEquals("Kiosque WiFi", router.rows("/interface/wireless").single()["ssid"])
        // The summary counts the saved ticket and profile; it sits in the lazy list, hence
        // waitInList.
        waitInList("• 1 ticket(s) et 1 profil(s) sauvegardés")
    }

    @Test
    fun fullSetupPreparesInternetPlansAndProtections() {
        router.add("/ip/hotspot", mapOf("name" to "old-hs", "interface" to "ether2", "profile" to "default"))
        connect()
        openFromMenu("Hotspot neuf (tickets conservés)")
        waitFor("ether2")
        type("Nom du portail (ex. wifi.portail.example)", "wifi.kiosque.example")
        // The only toggle turns on the fuller setup, whose Internet port field is filled next.
        compose.onNode(isToggleable()).performClick()
        type("Port Internet (ex. ether1)", "ether1")
        press("Remettre le hotspot à neuf")
        waitFor("Hotspot prêt", timeout = 30_000)
        // A DHCP client runs on the given port.
        assertEquals(listOf("ether1"), router.rows("/ip/dhcp-client").map { it["interface"] })
        // Four plans follow the default profile, in this order.
        assertEquals(listOf("default", "1H", "1JOUR", "1SEMAINE", "1MOIS"), router.rows("/ip/hotspot/user/profile").map { it["name"] })
        // Four filter rules carry the KAWAR config comment.
        assertEquals(4, router.rows("/ip/firewall/filter").count { it["comment"]!!.startsWith("KAWAR config") })
        assertEquals(listOf("kawar-hotspot" to "ether2"), router.rows("/ip/hotspot").map { it["name"] to it["interface"] })
    }

    @Test
    fun downgradeFetchesThePackageOntoTheRouterThenAsksTheDowngrade() {
        // A 12,345-byte package file under routeros/6.49.23; its name and size are checked later
        // on the router's file list.
        val npk = tmp.newFolder("routeros", "6.49.23").resolve("routeros-arm-6.49.23.npk").apply { writeBytes(ByteArray(12_345)) }
        val packages = PackageServer.start(tmp.root)
        // Points the app at the local package server; removed in finally so it does not leak into
        // later tests.
        System.setProperty("kawar.downloads", packages.setting)
        try {
            connect()
            openFromMenu("Version de RouterOS")
            press("Préparer le retour en RouterOS 6")
            waitInList("Retour automatique possible.", timeout = 30_000)
            press("Lancer le retour en RouterOS 6.49.23")
            compose.waitUntil(30_000) { router.downgradeRequested }
            // The package reached the router under its own name, with all 12345 bytes.
            assertEquals(listOf(npk.name to "12345"), router.rows("/file").map { it["name"] to it["size"] })
            waitFor("Le routeur redémarre deux fois (3 à 5 minutes). Reconnectez-le puis restaurez les tickets.")
        } finally {
            System.clearProperty("kawar.downloads")
            packages.stop()
        }
    }

    @Test
    fun downgradeIsPreparedThenTicketsAreRestored() {
        router.add("/ip/hotspot/user/profile", mapOf("name" to "1JOUR", "rate-limit" to "2M/2M"))
        router.add("/ip/hotspot/user", mapOf("name" to "t-1", "password" to "1", "profile" to "1JOUR", "limit-uptime" to "1h", "uptime" to "20m", "comment" to ""))
        // Out of the factory with RouterOS 7: the plan stops before asking MikroTik's server for the package size.
        router.setFixed("/system/resource", mapOf("factory-software" to "7.12"))
        connect()
        openFromMenu("Version de RouterOS")
        press("Préparer le retour en RouterOS 6")
        // Preparing first backs up the router's tickets to the phone.
        waitFor("1 ticket(s) sauvegardé(s) sur le téléphone.", timeout = 30_000)
        waitInList("Retour impossible.")
        waitInList("Ce routeur est sorti d'usine avec RouterOS 7.12", substring = true)
        // With a downgrade impossible, no manual method is offered.
        compose.onNodeWithText("Méthode manuelle").assertDoesNotExist()
        // The version change left the router without its tickets and profiles.
        router.rows("/ip/hotspot/user").forEach { router.remove("/ip/hotspot/user", it.getValue(".id")) }
        router.rows("/ip/hotspot/user/profile").filter { it["name"] != "default" }.forEach { router.remove("/ip/hotspot/user/profile", it.getValue(".id")) }
        press("Restaurer les tickets")
        waitFor("Tickets restaurés : 1 profil(s) et 1 ticket(s) ajoutés", substring = true)
        val ticket = router.rows("/ip/hotspot/user").single()
        // The restored ticket gets only the time it had left: a 1h limit with 20m used becomes
        // 40m.
        assertEquals(listOf("t-1", "1JOUR", "40m"), listOf(ticket["name"], ticket["profile"], ticket["limit-uptime"]))
    }
}
