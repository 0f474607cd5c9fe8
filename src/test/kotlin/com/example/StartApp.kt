package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.central.CentralServer
import stubs.router.StandInRouter

/**
 * The start, not a test: `mvn -B -q test -Dtest=StartApp` starts the stand-in router and central
 * server on loopback, points the app's central setting at the server, launches MainActivity under
 * Robolectric and writes what the screen shows to target/start/ (screen.txt, and screen.png where
 * Robolectric's native graphics run). Its name is outside surefire's test patterns, so a plain
 * `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val router = StandInRouter().start()
    private val central = CentralServer.start().also { System.setProperty("kawar.central", it.setting) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        System.clearProperty("kawar.central")
        central.stop()
        router.close()
    }

    @Test
    fun start() {
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { texts += it }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val report = buildString {
            appendLine("Stand-in router: 127.0.0.1:${router.port} (user admin, empty password)")
            appendLine("Central setting: -Dkawar.central=${central.setting}")
            appendLine()
            texts.forEach(::appendLine)
        }
        File(out, "screen.txt").writeText(report)
        val shot = runCatching {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println(report + (if (shot.isSuccess) "Screenshot: target/start/screen.png" else "No screenshot: ${shot.exceptionOrNull()}"))
    }
}
