package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.notification.FcmSubscriptionManager
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.central.CentralServer
import stubs.router.StandInRouter

/** The frame of a page test: a central trial account, MainActivity, and the stand-in router to connect to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
abstract class PageTestBase {
    val router = StandInRouter(password = "pass-1").start()

    // Started before the rule launches MainActivity, so the app sees the central setting.
    val server = CentralServer.start().also {
        System.setProperty("kawar.central", it.setting)
        it.account("gerant@mail.example", "secret-1")
    }

    // Robolectric keeps static state between tests: the view-model factory would otherwise hand an
    // earlier test's application to this test's view model.
    // The push manager, a singleton too, would keep an earlier test's alert switches.
    init {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        FcmSubscriptionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopStandIns() {
        System.clearProperty("kawar.central")
        server.stop()
        router.close()
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun type(field: String, text: String) = compose.onNodeWithText(field).run { performTextClearance(); performTextInput(text) }

    // Lazy lists: rows below the fold are brought into view before use; a row that follows the
    // router's or the server's answer may come a moment later.
    fun click(text: String) {
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess }
        compose.onNodeWithText(text).performClick()
    }

    /** Signs in, saves the stand-in router as "Bureau" and connects: the dashboard shows the router's identity. */
    fun connect() {
        type("E-mail", "gerant@mail.example")
        type("Mot de passe", "secret-1")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        compose.onNodeWithText("Routeurs").performScrollTo().performClick()
        compose.onNodeWithText("Ajouter un routeur").performClick()
        type("Nom du routeur", "Bureau")
        type("Adresse IP ou DNS", "127.0.0.1")
        type("Port API", router.port.toString())
        type("Mot de passe", "pass-1")
        click("Enregistrer")
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Enregistrer")).fetchSemanticsNodes().isEmpty() &&
                runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Bureau")) }.isSuccess
        }
        compose.onNode(hasText("Se connecter") and hasAnyAncestor(hasAnyChild(hasText("Bureau")))).performClick()
        waitFor("MikroTik", timeout = 30_000)
    }

    /** Opens a destination from the bottom bar's menu sheet, by its label there (the sheet is the last root). */
    fun openFromMenu(label: String) {
        compose.onNode(hasTestTag("nav-menu")).performClick()
        compose.onAllNodesWithText(label).onLast().performScrollTo().performClick()
    }
}
