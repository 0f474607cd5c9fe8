package com.example

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.data.RouterLocalStore
import com.example.mikrotik.TicketSnapshot
import com.example.ui.KawarViewModel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The hotspot users page (USERS) on the stand-in router. */
class UsersPageTest : PageTestBase() {
    /**
     * Asks the activity's ViewModelProvider on each read, so it returns the instance held for that
     * activity.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[KawarViewModel::class.java]

    /**
     * Every seeded user gets password "p-" plus its name and a one-hour limit; map addition lets
     * later pairs replace these, e.g. user("t3", "disabled" to "true") keeps the password p-t3.
     */
    private fun user(name: String, vararg fields: Pair<String, String>) =
        router.add("/ip/hotspot/user", mapOf("name" to name, "password" to "p-$name", "limit-uptime" to "1h") + fields)

    /**
     * Names in the router's row order; the tests compare whole lists, so order matters.
     */
    private fun names() = router.rows("/ip/hotspot/user").map { it.getValue("name") }

    /**
     * Waiting for a known name shows the list has loaded.
     */
    private fun openUsers(first: String) {
        compose.onNode(hasTestTag("nav-users")).performClick()
        waitFor(first)
    }

    // A card's button, found among the other cards by the card's user name.
    private fun cardButton(user: String, label: String) {
        // A button labelled label with an ancestor holding the user's name, which is how one
        // card's button is told apart from the same button on other cards.
        val button = hasText(label) and hasAnyAncestor(hasText(user))
        // Scrolling brings the card into the list's composed range before it is matched.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(button)
        // The card may stand half below the fold: its action is run, not tapped at a point.
        compose.onNode(button).performSemanticsAction(SemanticsActions.OnClick)
    }

    // A user's card (one merged node) shows all these texts.
    private fun card(user: String, vararg texts: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(user))
        // The fold chains the matchers, e.g. card("t002", "Épuisé", "Temps épuisé") needs one node
        // holding all three texts.
        compose.onNode(texts.fold(hasText(user)) { matcher, text -> matcher and hasText(text) }).assertExists()
    }

    // The edit form stands above the cards: it is brought into view first.
    private fun field(label: String, text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))
        type(label, text)
    }

    /**
     * Runs the click action instead of tapping, as cardButton does, because the button may sit
     * half off screen.
     */
    private fun press(label: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Matches only the dialog's Supprimer, not the card buttons.
     */
    private fun confirm() = compose.onNode(hasText("Supprimer") and hasAnyAncestor(isDialog())).performClick()

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    @Test
    fun pagesShowEachUsersStateOnTheRouterClock() {
        // t001 has used 30 of its 60 minutes, so it is running with 30 left; t002 has used the
        // full hour, so it is exhausted.
        user("t001", "uptime" to "30m")
        user("t002", "uptime" to "1h")
        user("t003", "disabled" to "true")
        // A comment holding a past date marks t004 expired.
        user("t004", "comment" to "2020-01-01 00:00:00", "uptime" to "5m")
        (5..103).forEach { user("t%03d".format(it)) }
        connect()
        openUsers("t001")
        compose.onNodeWithText("103 utilisateur(s)").assertExists()
        card("t001", "En cours", "Reste 30 min")
        card("t002", "Épuisé", "Temps épuisé")
        card("t003", "Désactivé")
        card("t004", "Expiré")
        card("t005", "Jamais utilisé", "Validité : 1 h 0 min")
        click("Suivant")
        waitFor("t101")
        compose.onNodeWithText("Page 2 / 2").assertExists()
        click("Précédent")
        waitFor("t001")
    }

    @Test
    fun filtersByProfileAndByBatchComment() {
        // The gold profile has to exist for its filter chip to be shown.
        router.add("/ip/hotspot/user/profile", mapOf("name" to "gold"))
        (1..6).forEach { user("u$it", "profile" to if (it % 2 == 0) "gold" else "default", "comment" to if (it <= 4) "lot-A" else "lot-B") }
        connect()
        openUsers("u1")
        compose.onNode(hasTestTag("profile-filter-gold")).performClick()
        waitUntil { compose.onAllNodes(hasText("u1")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("3 utilisateur(s)").assertExists()
        compose.onNodeWithText("Lots").performClick()
        waitFor("lot-A (4)")
        compose.onNodeWithText("lot-B (2)").assertExists()
        click("lot-B (2)")
        // The page holds gold users of lot-B; the batch card counts the whole batch.
        waitFor("Lot « lot-B » : 2 compte(s)")
        waitUntil { compose.onAllNodes(hasText("u2")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("u6").assertExists()
        compose.onNodeWithText("1 utilisateur(s)").assertExists()
        // Back on the page, the chosen profile and batch are the ones the list reads.
        compose.onNode(hasTestTag("nav-dashboard")).performClick()
        // u6 is the only user the restored filters let through.
        openUsers("u6")
        compose.onNodeWithText("1 utilisateur(s)").assertExists()
        compose.onNodeWithText("Lot « lot-B » : 2 compte(s)").assertExists()
        compose.onNode(hasTestTag("profile-filter-gold")).assertIsSelected()
    }

    @Test
    fun editToggleResetCopyAndAddFollowTheTicketRules() {
        // t1 is used and has traffic; t2 is unused in lot-A; t3 is used in lot-A.
        user("t1", "uptime" to "30m", "bytes-in" to "500")
        user("t2", "comment" to "lot-A")
        user("t3", "uptime" to "10m", "comment" to "lot-A")
        connect()
        openUsers("t1")
        cardButton("t1", "Réinitialiser")
        // Rows stay in insertion order, so first() is t1; a reset zeroes both uptime and bytes-in.
        waitUntil { router.rows("/ip/hotspot/user").first()["uptime"] == "0s" }
        assertEquals("0", router.rows("/ip/hotspot/user").first()["bytes-in"])
        cardButton("t1", "Désactiver")
        // The button's label switches to Activer.
        waitFor("Activer")
        assertEquals("true", router.rows("/ip/hotspot/user").first()["disabled"])
        cardButton("t1", "Copier")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Utilisateur: t1\nMot de passe: p-t1", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // An unused ticket takes a new comment and limit.
        cardButton("t2", "Modifier")
        field("Commentaire", "lot-Z")
        field("Limite de temps (ex. 2h)", "2h")
        press("Enregistrer")
        // Index 1 is t2.
        waitUntil { router.rows("/ip/hotspot/user")[1]["comment"] == "lot-Z" }
        assertEquals("2h", router.rows("/ip/hotspot/user")[1]["limit-uptime"])
        // A used ticket keeps its comment.
        cardButton("t3", "Modifier")
        field("Commentaire", "lot-Z")
        press("Enregistrer")
        waitFor("Le commentaire d'un ticket déjà utilisé est protégé. Aucune modification envoyée.")
        // Index 2 is t3, whose comment must be unchanged.
        assertEquals("lot-A", router.rows("/ip/hotspot/user")[2]["comment"])

        // Scrolls back to the top, where the Ajouter button is.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("Ajouter").performClick()
        field("Nom d'utilisateur", "nouveau")
        field("Mot de passe du ticket", "pw-9")
        field("Limite de temps (ex. 2h)", "3h")
        press("Enregistrer")
        waitFor("Utilisateur « nouveau » ajouté.")
        val added = router.rows("/ip/hotspot/user").single { it["name"] == "nouveau" }
        // The profile was not filled in, and default is expected.
        assertEquals(listOf("pw-9", "default", "3h"), listOf(added["password"], added["profile"], added["limit-uptime"]))
        // performScrollToNode throws while no card matches, so runCatching lets the wait retry
        // until the new card is listed.
        waitUntil { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("nouveau")) }.isSuccess }
    }

    @Test
    fun selectedUsersAndOneUserAreDeletedWithTheirSchedulers() {
        (1..4).forEach { user("t$it") }
        // A scheduler named like t3; deleting that user must remove it as well.
        router.add("/system/scheduler", mapOf("name" to "t3", "on-event" to "x"))
        connect()
        openUsers("t1")
        // The long press, near the top of the card at a tenth of its height, starts the selection.
        compose.onNodeWithText("t1").performTouchInput { longClick(percentOffset(0.5f, 0.1f)) }
        waitFor("1 sélectionné(s)")
        // Once selecting, a plain tap adds t2.
        compose.onNodeWithText("t2").performTouchInput { click(percentOffset(0.5f, 0.1f)) }
        waitFor("2 sélectionné(s)")
        compose.onNodeWithText("Supprimer la sélection").performClick()
        confirm()
        // t1 and t2 are gone, and t3, t4 stay in order.
        waitUntil { names() == listOf("t3", "t4") }
        waitFor("✓ 2 compte(s) supprimé(s).")
        waitUntil { compose.onAllNodes(hasText("t2")).fetchSemanticsNodes().isEmpty() }
        cardButton("t3", "Supprimer")
        confirm()
        waitFor("✓ 1 compte(s) supprimé(s).")
        assertEquals(listOf("t4"), names())
        assertEquals(emptyList<Map<String, String>>(), router.rows("/system/scheduler"))
        waitUntil { compose.onAllNodes(hasText("t3")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun batchIsPrintedPurgedOfDeadUsersThenDeletedAsConfirmed() {
        // a2 was last seen today, so it does not count as dead, whereas a1 (disabled, used, last
        // seen in 2020) is purged, taking lot-A from 3 to 2.
        val today = LocalDate.now().toString()
        user("a1", "disabled" to "true", "uptime" to "1h", "last-seen" to "2020-01-01 00:00:00", "comment" to "lot-A")
        user("a2", "disabled" to "true", "uptime" to "1h", "last-seen" to "$today 00:00:00", "comment" to "lot-A")
        user("a3", "comment" to "lot-A")
        user("b1", "comment" to "lot-B")
        connect()
        openUsers("a1")
        compose.onNodeWithText("Lots").performClick()
        waitFor("lot-A (3)")
        click("lot-A (3)")
        waitFor("Lot « lot-A » : 3 compte(s)")

        compose.onNodeWithText("Purger les comptes morts").performClick()
        compose.onNode(hasText("Supprimer") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Lot « lot-A » : 2 compte(s)")
        assertEquals(listOf("a2", "a3", "b1"), names())

        // Meanwhile a3 leaves the batch and a4 joins it: neither was confirmed, both stay.
        val a3 = router.rows("/ip/hotspot/user").single { it["name"] == "a3" }
        // Goes through the model on the UI thread, to move a3 to lot-C as the edit form would.
        compose.runOnUiThread { viewModel.saveUser(a3, "a3", "p-a3", "default", "", "", "lot-C") }
        waitUntil { router.rows("/ip/hotspot/user").single { it["name"] == "a3" }["comment"] == "lot-C" }
        user("a4", "comment" to "lot-A")
        compose.onNodeWithText("Supprimer le lot").performClick()
        confirm()
        // Only a2, the one confirmed member still in lot-A, is deleted.
        waitUntil { names() == listOf("a3", "b1", "a4") }

        compose.onNodeWithText("Lots").performClick()
        waitFor("lot-A (1)")
        click("lot-A (1)")
        waitFor("Lot « lot-A » : 1 compte(s)")
        compose.onNodeWithText("Imprimer les tickets").performClick()
        waitFor("Tickets")
        // The printable batch is read from lot-A, which now holds only a4.
        assertEquals(listOf("a4" to "p-a4"), viewModel.vouchers.value.map { it.username to it.password })
    }

    @Test
    fun profileDeletionShowsItsUsersFirstAndCanBeCancelled() {
        router.add("/ip/hotspot/user/profile", mapOf("name" to "gold"))
        // g1 has used its hour, g2 is disabled and g3 is unused; d1 keeps the default profile.
        user("g1", "profile" to "gold", "uptime" to "1h")
        user("g2", "profile" to "gold", "disabled" to "true")
        user("g3", "profile" to "gold")
        user("d1")
        connect()
        openUsers("g1")
        compose.onNode(hasTestTag("profile-filter-gold")).performClick()
        waitUntil { compose.onAllNodes(hasText("d1")).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Supprimer tous les comptes du profil").performClick()
        // All three gold accounts are listed; Annuler has to leave all four users on the router.
        waitFor("3 compte(s) seront supprimés :")
        compose.onNodeWithText("Annuler").performClick()
        waitUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        assertEquals(4, names().size)

        compose.onNodeWithText("Supprimer les comptes terminés du profil").performClick()
        // Only g1 and g2 count as finished, so g3 and d1 remain after the confirm.
        waitFor("2 compte(s) seront supprimés :")
        compose.onNode(hasText("g1") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNode(hasText("g2") and hasAnyAncestor(isDialog())).assertExists()
        confirm()
        waitUntil { names() == listOf("g3", "d1") }
    }

    @Test
    fun dashboardCountsSavedTicketsAndDismissesItsWelcome() {
        connect()
        // The welcome card is dismissed first, so its texts cannot be mistaken for the
        // dashboard's.
        compose.onNodeWithText("Compris").performClick()
        waitUntil { compose.onAllNodes(hasText("Bienvenue")).fetchSemanticsNodes().isEmpty() }

        // A ticket backup of this router, as the backup code stores it.
        val snapshot = TicketSnapshot.Snapshot("Bureau", "7.16.2", 1L, emptyList(), listOf(mapOf("name" to "s1"), mapOf("name" to "s2")))
        // Stores a snapshot of two tickets under the owner's scope for the router Bureau, the key
        // the dashboard's count reads.
        RouterLocalStore(compose.activity).put(RouterLocalStore.scope(viewModel.pointOwner(), "Bureau"), "ticket-snapshot", "latest", snapshot.toJson())
        compose.onNode(hasTestTag("nav-users")).performClick()
        // Leaving and coming back shows the dashboard again after the snapshot is stored.
        compose.onNode(hasTestTag("nav-dashboard")).performClick()
        waitFor("Tickets sauvegardés")
        // A "2" whose ancestor has a child reading Tickets sauvegardés, that is, the count within
        // that same tile.
        compose.onNode(hasText("2") and hasAnyAncestor(hasAnyChild(hasText("Tickets sauvegardés")))).assertExists()
    }
}
