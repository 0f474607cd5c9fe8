package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.mikrotik.FamilyDnsProtection
import java.io.File
import com.example.service.RouterKeepAliveService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.central.CentralServer
import stubs.router.StandInRouter

/** Saved routers and the connection, for a central account in its trial, against the stand-in router. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class RouterSessionsTest {
    private val router = StandInRouter(password = "pass-1").start()

    // Started before the rule launches MainActivity, so the app sees the central setting.
    private val server = CentralServer.start().also {
        System.setProperty("kawar.central", it.setting)
        it.account("gerant@mail.example", "secret-1")
    }

    // As in PageTestBase: each test's view model gets this test's application.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        System.clearProperty("kawar.central")
        server.stop()
        router.close()
    }

    private fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).run { performTextClearance(); performTextInput(text) }

    // The list is lazy: rows below the fold are brought into view before use.
    private fun click(text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    // A button of one router's card, among the others.
    private fun cardButton(router: String, label: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(router))
        compose.onNode(hasText(label) and hasAnyAncestor(hasAnyChild(hasText(router)))).performClick()
    }

    private fun save(name: String) {
        // The last save's snackbar may still cover the form's buttons.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("enregistré.", substring = true)).fetchSemanticsNodes().isEmpty() }
        click("Enregistrer")
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Enregistrer")).fetchSemanticsNodes().isEmpty() &&
                runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name)) }.isSuccess
        }
    }

    private fun signIn() {
        type("E-mail", "gerant@mail.example")
        type("Mot de passe", "secret-1")
        compose.onNodeWithText("Se connecter").performClick()
        waitFor("Aucun routeur connecté")
        // The welcome card is dismissed, so the dashboard's buttons stand where the steps below use them.
        compose.onNodeWithText("Compris").performClick()
        compose.onNodeWithText("Routeurs").performScrollTo().performClick()
    }

    @Test
    fun addConnectDiagnoseEditAndRefresh() {
        signIn()
        compose.onNodeWithText("Ajouter un routeur").performClick()
        type("Nom du routeur", "Bureau")
        type("Adresse IP ou DNS", "127.0.0.1")
        type("Port API", router.port.toString())
        type("Mot de passe", "wrong-1")
        save("Bureau")
        cardButton("Bureau", "Se connecter")
        waitFor("mot de passe incorrect", substring = true)
        compose.onNodeWithText("Connexion impossible").assertExists()
        compose.onNodeWithText("Diagnostiquer la connexion").performClick()
        waitFor("Port ${router.port} : ouvert", substring = true)

        router.setFixed("/system/identity", mapOf("name" to "Kiosque-Zinder"))
        compose.onNodeWithText("Routeurs").performScrollTo().performClick()
        cardButton("Bureau", "Modifier")
        type("Nom du routeur", "Boutique")
        type("Mot de passe", "pass-1")
        save("Boutique")
        // The list follows the database a moment after the form closes.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Bureau")).fetchSemanticsNodes().isEmpty() }
        cardButton("Boutique", "Se connecter")
        waitFor("Kiosque-Zinder")
        // A live router keeps its connection through the keep-alive service.
        assertEquals(RouterKeepAliveService::class.java.name, shadowOf(compose.activity.application).nextStartedService.component?.className)

        // The dashboard's reads are kept 15 s, so the changed load shows on the first refresh after that.
        router.setFixed("/system/resource", mapOf("cpu-load" to "42"))
        Thread.sleep(15_500)
        compose.onNodeWithText("Actualiser").performScrollTo().performClick()
        waitFor("42 %")

        // The family DNS shield, previewed, applied and restored on the router's own tables.
        router.add("/ip/hotspot", mapOf("name" to "hotspot1", "interface" to "bridge1"))
        router.setFixed("/ip/dns", mapOf("servers" to "8.8.8.8", "use-doh-server" to "https://dns.example/dns-query"))
        compose.onNodeWithText("Bouclier Wi-Fi Sain").performScrollTo().performClick()
        waitFor("bridge1")
        compose.onNodeWithText("Vérifier mon routeur").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        compose.onNodeWithText("Activer le bouclier").performClick()
        waitFor("Bouclier actif sur bridge1", substring = true)
        assertEquals(listOf("tcp", "udp"), router.rows("/ip/firewall/nat").map { it["protocol"] })
        assertEquals("1.1.1.3,1.0.0.3", router.rows("/ip/dns").single()["servers"])
        assertEquals(listOf(FamilyDnsProtection.GUARD), router.rows("/system/scheduler").map { it["name"] })
        // The guard fell back to the previous servers while the filtering DNS was unreachable.
        router.setFixed("/ip/dns", mapOf("servers" to "8.8.8.8"))
        compose.onNodeWithText("Désactiver le bouclier").performScrollTo().performClick()
        compose.onNodeWithText("Restaurer").performClick()
        waitFor("Réglages d'origine rétablis.")
        assertEquals(0, router.rows("/ip/firewall/nat").size + router.rows("/system/scheduler").size)
        assertEquals(listOf("8.8.8.8", "https://dns.example/dns-query"), router.rows("/ip/dns").single().let { listOf(it["servers"], it["use-doh-server"]) })
    }

    @Test
    fun configPhpImportStopsAtThePlanLimitAndDeleteRemovesARouter() {
        signIn()
        val config = File.createTempFile("config", ".php").apply {
            writeText(
                """
                <?php
                ${'$'}data['mikhmon'] = array ('user' => 'admin', 'pass' => 'cWlibGRn',);
                ${'$'}data['Kiosque'] = array ('iphost' => '192.168.88.1', 'userhost' => 'admin', 'passwdhost' => '',);
                ${'$'}data['Marche'] = array ('iphost' => '192.168.89.1', 'userhost' => 'api', 'passwdhost' => '',);
                """.trimIndent()
            )
        }
        compose.onNodeWithText("Importer config.php").performClick()
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(config)))
        // The trial holds one router: the first is imported, the second refused.
        waitFor("Erreur d'importation config.php : Limite de routeurs atteinte pour votre abonnement.")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Kiosque"))
        compose.onAllNodes(hasText("Marche")).assertCountEquals(0)

        cardButton("Kiosque", "Supprimer")
        compose.onNode(hasText("Supprimer") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Kiosque")).fetchSemanticsNodes().isEmpty() }
    }
}
