/*
 * Tests the profile, report and sales point pages by seeding the router's tables before
 * connecting. Profiles get on-login scripts built by MikhmonScripts, and /system/script gets rows
 * shaped like the sale records those scripts add. After connect() and a menu jump, each test acts
 * on the page and checks router rows, cache files or the view model's state. The helpers press
 * buttons through their OnClick semantics action: press first scrolls the list that holds the
 * page's title, and cardButton ties a label to the card showing a given name.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.example.data.SalesPoint
import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.MikhmonScripts.OnLoginConfig
import com.example.ui.KawarNavDestination
import com.example.ui.KawarViewModel
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Profiles, reports and sales points on the stand-in router, which keeps the sale records an on-login script would leave. */
class ProfilesReportsTest : PageTestBase() {
    /**
     * LocalDate.toString gives the ISO form yyyy-MM-dd, which sale() splits into the owner field;
     * UTC is used for every seeded date.
     */
    private val today = LocalDate.now(ZoneOffset.UTC).toString()
    /**
     * Its id is compared with the view model's selection in the last test, and
     * SalesPointTag.append writes it into ticket comments.
     */
    private val point = SalesPoint("0b7c1f3e-5a4d-4c2b-9e8f-1a2b3c4d5e6f", "Kiosque Gare", "Gare routière")

    // FileProvider keeps the first test's cache folder in a static map; this test's export shares from its own.
    init {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    // The record the on-login script adds: its name joins the login's fields with "-|-".
    private fun sale(date: String, user: String, price: String, profile: String, comment: String) =
        router.add(
            "/system/script",
            mapOf(
                "name" to listOf(date, "10:15:00", user, price, "10.5.50.9", "AA:BB:CC:00:00:01", "1d", profile, comment).joinToString("-|-"),
                "owner" to date.substring(5, 7) + date.take(4), "source" to date, "comment" to "mikhmon",
            ),
        )

    /**
     * Looked up by exact name on each call, so it sees the router's current rows; it returns null
     * once the profile is gone, which the delete check waits for.
     */
    private fun profile(name: String) = router.rows("/ip/hotspot/user/profile").firstOrNull { it["name"] == name }

    /**
     * Matches the label only if some ancestor has a direct child showing the card text, so the
     * same label on other cards is skipped.
     */
    private fun cardButton(label: String, card: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(hasAnyChild(hasText(card))))

    // A page's list is the one holding its title (the reports nest lazy rows in theirs). The pages'
    // buttons are pressed through their click action: a pointer click on them reaches no button
    // under Robolectric.
    private fun press(text: String, page: String) {
        // onNodeWithText below requires exactly one match, so the target is scrolled into
        // composition first.
        compose.onNode(hasScrollToIndexAction() and hasAnyChild(hasText(page))).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun repairsAndDeletesProfiles() {
        // Jour gets the current script and Ancien the legacy one, each built from an OnLoginConfig
        // whose first two values parse back as expMode and price.
        router.add("/ip/hotspot/user/profile", mapOf("name" to "Jour", "on-login" to MikhmonScripts.buildOnLoginScript(OnLoginConfig("remc", "500", "1d"))))
        router.add("/ip/hotspot/user/profile", mapOf("name" to "Ancien", "on-login" to MikhmonScripts.buildLegacyOnLoginScript(OnLoginConfig("rem", "200", "1h"))))
        sale(today, "u1", "500", "Jour", "vc-101")
        connect()
        openFromMenu("Profils & tarifs")
        // One sale for 500 CFA: only the Jour record was seeded.
        waitFor("Historique : 1 ventes importées • 500 CFA")
        // "Ancien" records no sale: its repair rebuilds the script for the router's ISO clock.
        compose.onAllNodes(hasText("Réparer")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The repair asks for the profile's name as confirmation before it saves.
        type("Saisissez le nom du profil pour confirmer", "Ancien")
        compose.onNodeWithText("Enregistrer avec confirmation").performSemanticsAction(SemanticsActions.OnClick)
        // Polls the router until Ancien's rebuilt script parses with mode remc.
        compose.waitUntil(15_000) { MikhmonScripts.parseOnLogin(profile("Ancien")?.get("on-login")).expMode == "remc" }
        // The rebuilt script manages expiry: the profile's expiry monitor comes with it.
        compose.waitUntil(15_000) { router.rows("/system/scheduler").any { it["name"] == "mikhmon-bg-Ancien" && it["comment"] == "Monitor Profile Ancien" } }
        waitFor("Profils & tarifs")

        // Deleting the profile also removes its expiry monitor.
        cardButton("Supprimer", "Ancien").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Confirmer").performSemanticsAction(SemanticsActions.OnClick)
        // The profile row and its mikhmon-bg-Ancien scheduler entry must both be gone in the same
        // poll.
        compose.waitUntil(15_000) { profile("Ancien") == null && router.rows("/system/scheduler").none { it["name"] == "mikhmon-bg-Ancien" } }
    }

    @Test
    fun addsProfileAndOpensItsReports() {
        connect()
        openFromMenu("Profils & tarifs")
        waitFor("default")
        compose.onNodeWithText("+ Nouveau profil").performSemanticsAction(SemanticsActions.OnClick)
        type("Nom du profil", "Semaine")
        type("Prix", "2000")
        type("Validité (ex. 1d, 3h)", "7d")
        compose.onNodeWithText("Enregistrer").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { profile("Semaine") != null }
        val config = MikhmonScripts.parseOnLogin(profile("Semaine")!!["on-login"])
        // Price 2000 comes back from the parsed script, along with mode remc, which no field of
        // the form sets.
        assertEquals(listOf("remc", "2000"), listOf(config.expMode, config.price))
        // Its on-login script records each sale as the reports read them.
        assertTrue(profile("Semaine")!!["on-login"]!!.contains("/system script add name="))

        waitFor("Semaine")
        // Pressing Rapports inside the Semaine card opens that profile's reports.
        cardButton("Rapports", "Semaine").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Profil : Semaine")
    }

    @Test
    fun reportsTotalsExportAndReset() {
        // u1 at 100 carries the sales point tag, u2 at 250 has a plain comment, u3 at 150 is dated
        // a year back, and u9 is a tagged ticket with no sale.
        val tag = SalesPointTag.append("vc-201", point)
        sale(today, "u1", "100", "Jour", tag)
        sale(today, "u2", "250", "Jour", "vc-202")
        sale(LocalDate.now(ZoneOffset.UTC).minusYears(1).toString(), "u3", "150", "Jour", "vc-203")
        router.add("/ip/hotspot/user", mapOf("name" to "u9", "password" to "u9", "comment" to SalesPointTag.append("vc-209", point)))
        connect()
        openFromMenu("Recettes")
        // The page imports the records on opening: this month's two sales, then all three.
        waitFor("350 CFA")
        // The tagged point counts u1 as its one sale and u9 as its one ticket in stock.
        waitFor("1 vente(s) · stock 1")
        compose.onNodeWithText("Tout").performSemanticsAction(SemanticsActions.OnClick)
        // Tout takes every date: 100 + 250 + 150 = 500.
        waitFor("500 CFA")

        press("Exporter en CSV", "Recettes")
        // The chooser may start a while after the press, so the queue is peeked until an activity
        // appears.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // single() asserts that the export left exactly one .csv in the cache.
        val csv = compose.activity.cacheDir.listFiles { f: File -> f.name.endsWith(".csv") }!!.single().readText()
        // The point's name appears in the CSV because u1's comment carries its tag.
        assertTrue(listOf("u1", "u2", "u3", "Kiosque Gare").all { it in csv })

        press("Réinitialiser les recettes", "Recettes")
        compose.onNodeWithText("Effacer").performSemanticsAction(SemanticsActions.OnClick)
        // The reset removes the two current sales and keeps the year-old one.
        waitFor("Recettes effacées : 2 archive(s) du routeur, 0 vente(s) du journal.")
        // The user is the third -|- field of each remaining script name; only u3 is left.
        assertEquals(listOf("u3"), router.rows("/system/script").map { it["name"]!!.split("-|-")[2] })
        compose.onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
        // After OK, only u3's 150 remains in the total.
        waitFor("150 CFA")
    }

    @Test
    fun salesPointsListAddAndGenerate() {
        // One sold ticket at 250 and one unsold, both tagged; the app stores no point until the
        // refresh finds them.
        sale(today, "u1", "250", "Jour", SalesPointTag.append("vc-301", point))
        router.add("/ip/hotspot/user", mapOf("name" to "u9", "password" to "u9", "comment" to SalesPointTag.append("vc-309", point)))
        connect()
        openFromMenu("Points de vente")
        waitFor("Aucun point de vente.")
        // The refresh reads the router's tickets, which reveal the point they were made for.
        press("Rafraîchir", "Points de vente")
        waitFor("Kiosque Gare")
        compose.onAllNodes(hasText("Activations")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // Sold 1 and revenue 250 come from u1, and stock 1 from u9.
        waitFor("Vendus : 1 · Recette : 250 F · En stock : 1")

        compose.onNodeWithText("+ Nouveau").performSemanticsAction(SemanticsActions.OnClick)
        type("Nom du point de vente", "Boutique Centre")
        type("Lieu exact", "Marché")
        compose.onNodeWithText("Enregistrer").performSemanticsAction(SemanticsActions.OnClick)
        val model = ViewModelProvider(compose.activity)[KawarViewModel::class.java]
        // Polls the view model rather than the screen: two points once the new one is saved.
        compose.waitUntil(15_000) { model.salesPoints.value.size == 2 }

        cardButton("Générer des tickets", "Kiosque Gare").performSemanticsAction(SemanticsActions.OnClick)
        // Generating from a card switches the destination to GENERATE with that card's point
        // selected.
        compose.waitUntil(15_000) { model.currentDestination.value == KawarNavDestination.GENERATE }
        assertEquals(point.id, model.selectedSalesPointId.value)
        // The existing point stays first and the new one follows it.
        assertEquals(listOf("Kiosque Gare", "Boutique Centre"), model.salesPoints.value.map { it.name })
    }
}
