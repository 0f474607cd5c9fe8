/*
 * Checks the pages that read the connected router: active sessions and their tabs, live traffic,
 * and the local assistant. Each test first adds rows to the router's tables with router.add or
 * router.setFixed, then connects. It reads the pages through text built from those rows. The
 * active-users test also checks the router's own table after a disconnect.
 */
package com.example

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.ui.KawarNavDestination
import com.example.ui.KawarViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** Active users and monitoring, live traffic and the local assistant, on the connected stand-in router. */
class ActivePagesTest : PageTestBase() {

    @Test
    fun activeUsersSearchKickTabsAndRefresh() {
        // Six sessions, so the search field shows; 1.5 Gio used in all.
        (1..6).forEach {
            // Each session uses 201326592 + 67108864 = 268435456 bytes (256 MiB). Six sessions
            // make 1610612736 bytes, which is 1.5 GiB and shows as "1,5 Go".
            router.add("/ip/hotspot/active", mapOf("user" to "client$it", "address" to "10.5.50.$it", "mac-address" to "AA:00:00:00:00:0$it", "uptime" to "${it}m", "bytes-in" to "201326592", "bytes-out" to "67108864"))
        }
        // One row for each other tab: a host, an IP binding, and two DHCP leases whose "bound" and
        // "waiting" status later read as "Autorisé" and "En attente".
        router.add("/ip/hotspot/host", mapOf("address" to "10.5.50.77", "mac-address" to "AA:00:00:00:00:77", "server" to "hotspot1", "authorized" to "true"))
        router.add("/ip/hotspot/ip-binding", mapOf("address" to "10.5.50.90", "mac-address" to "AA:00:00:00:00:90", "type" to "bypassed", "comment" to "Caisse"))
        router.add("/ip/dhcp-server/lease", mapOf("address" to "10.5.50.91", "mac-address" to "AA:00:00:00:00:91", "server" to "dhcp-lan", "status" to "bound"))
        router.add("/ip/dhcp-server/lease", mapOf("address" to "10.5.50.92", "mac-address" to "AA:00:00:00:00:92", "server" to "dhcp-lan", "status" to "waiting"))
        connect()
        compose.onNode(hasTestTag("nav-active")).performClick()
        waitFor("Actifs 6")
        compose.onNodeWithText("1,5 Go").assertExists()

        // The search is in lower case while the MAC is stored in upper case, so the match must
        // ignore case; only client3 matches.
        compose.onNodeWithText("Rechercher").performTextInput("aa:00:00:00:00:03")
        waitFor("client3")
        compose.onAllNodesWithText("client5").assertCountEquals(0)
        // onNodeWithText needs exactly one match, so the filtered list must show a single
        // Disconnect button.
        compose.onNodeWithText("Déconnecter").performClick()
        waitFor("Utilisateur déconnecté.")
        // client3 is removed from the router's table, and the other five stay in their order.
        assertEquals(listOf("client1", "client2", "client4", "client5", "client6"), router.rows("/ip/hotspot/active").map { it["user"] })
        // The counter follows a moment after the removal.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Actifs 5")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Hôtes").performClick()
        waitFor("IP: 10.5.50.77 • MAC: AA:00:00:00:00:77")
        compose.onNodeWithText("Serveur: hotspot1 • Statut: Autorisé").assertExists()
        // A refresh reads the open tab again.
        router.add("/ip/hotspot/host", mapOf("address" to "10.5.50.78", "mac-address" to "AA:00:00:00:00:78"))
        compose.onNodeWithContentDescription("Rafraîchir").performClick()
        waitFor("IP: 10.5.50.78 • MAC: AA:00:00:00:00:78")
        compose.onNodeWithText("Baux DHCP").performClick()
        waitFor("Serveur: dhcp-lan • Statut: Autorisé")
        compose.onNodeWithText("Serveur: dhcp-lan • Statut: En attente").assertExists()
        compose.onNodeWithText("IP Bindings").performClick()
        waitFor("IP: 10.5.50.90 • Commentaire: Caisse")
        compose.onNodeWithText("Logs").performClick()
        // No log rows were added, so the tab shows its empty message.
        waitFor("Aucun log disponible.")
    }

    @Test
    fun trafficFollowsTheHotspotInterface() {
        // rx 1500000 bit/s shows as "↓ 1.5 Mbps" and tx 250000 as "↑ 250.0 kbps". These use a dot,
        // unlike the "1,5 Go" on the active page.
        router.add("/interface", mapOf("name" to "bridge1", "type" to "bridge", "running" to "true", "rx-bits-per-second" to "1500000", "tx-bits-per-second" to "250000"))
        // The hotspot names bridge1 as its interface, and that is the interface the page follows.
        router.add("/ip/hotspot", mapOf("name" to "hotspot1", "interface" to "bridge1"))
        connect()
        openFromMenu("Trafic en direct")
        waitFor("Interface bridge1 • mesure à", substring = true)
        compose.onNodeWithContentDescription("Atualizar Painel").performClick()
        waitFor("↓ 1.5 Mbps")
        compose.onNodeWithText("↑ 250.0 kbps").assertExists()
    }

    @Test
    fun assistantShowsTheRouterFactsAndLeadsToTheTools() {
        // A CPU load of 92 is expected to bring the "Charge élevée" warning.
        router.setFixed("/system/resource", mapOf("cpu-load" to "92"))
        connect()
        openFromMenu("Assistant local")
        waitFor("CPU : 92 % • RAM libre : 192 Mo")
        compose.onNodeWithText("Charge élevée", substring = true).assertExists()
        compose.onNodeWithText("0 opération(s)", substring = true).assertExists()
        click("Lire les mesures")
        // Pressing "Lire les mesures" should move the activity's KawarViewModel to the TOOLS
        // destination.
        val vm = ViewModelProvider(compose.activity)[KawarViewModel::class.java]
        compose.waitUntil(5_000) { vm.currentDestination.value == KawarNavDestination.TOOLS }
    }
}
