/*
 * Tests StudioLibrary, a file-backed store of portal designs for one router, kept in a temporary
 * directory. It covers creating, saving with numbered revisions, restoring, duplicating with
 * assets and deleting. It also covers checking and naming uploaded media, and importing and
 * exporting JSON. Finally it covers exporting the rendered hotspot files that StudioRenderer.zip
 * packs. JUnit builds a new instance for each test, so every test starts from an empty library.
 */
package com.example.studio

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StudioLibraryTest {
    private val library = StudioLibrary(Files.createTempDirectory("studio").toFile(), "router-1")
    /**
     * These bytes are accepted by putAsset as an image, and each test reuses them as a logo.
     */
    private val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13)

    /**
     * Runs block and returns the message of whatever it throws, or null when it completes.
     */
    private fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun versionsDuplicatesAndDeletes() {
        val design = StudioDesign.defaults().also { StudioPresets.apply("gaming", it) }
        // create returns the id of a new design stored from the given one.
        val id = library.create(design)
        design.set("title", "Salle de jeux")
        // The first save returns revision 1, which holds the state from before the save.
        assertEquals(1, library.save(id, design))
        assertEquals(listOf(1), library.revisions(id))
        // The version keeps what stood before the save.
        library.restore(id, 1)
        assertEquals("Nouveau portail", library.load(id).str("title"))
        // putAsset lowercases the name and adds the extension of the detected format, so Logo
        // becomes logo.png.
        library.putAsset(id, "Logo", png)
        val copy = library.duplicate(id)
        assertEquals(setOf("logo.png"), library.assetNames(copy))
        assertEquals(2, library.list().size)
        library.delete(id)
        assertEquals(listOf(copy), library.list().map { it.id })
    }

    @Test
    fun mediaAndImportAreCheckedBeforeTheyAreKept() {
        val id = library.create()
        assertEquals("Format non reconnu : utilisez PNG, JPG, WebP, MP4 ou WOFF/WOFF2.", refusal { library.putAsset(id, "notes", "texte brut !".toByteArray()) })
        // The content is 12 bytes plus 5 MiB, which is over the 5 MiB limit for this format.
        assertEquals("Fichier trop volumineux (maximum 5 Mo pour ce format).", refusal { library.putAsset(id, "grand", png + ByteArray(5 * 1024 * 1024)) })
        // Accents are folded and the space becomes a hyphen.
        assertEquals("logo-ete.png", library.putAsset(id, "Logo Été", png))
        assertTrue(refusal { library.importJson("{pas du json") }!!.contains("JSON invalide"))
        // Importing an export adds a second design rather than replacing the first.
        library.importJson(library.exportJson(id))
        assertEquals(2, library.list().size)
    }

    @Test
    fun exportNeedsEveryMediaTheDesignNames() {
        val id = library.create()
        val design = library.load(id)
        design.set("identity.primary.asset", "logo.png")
        design.addPlan(name = "1 heure", price = 200.0, duration = "1 h")
        // The design names logo.png but the library has no such asset yet, so diagnostics report
        // the design as invalid.
        assertFalse(library.diagnostics(id, design).valid)
        library.putAsset(id, "logo", png)
        assertTrue(library.diagnostics(id, design).valid)

        val files = library.exportFiles(id, design)
        val login = String(files.getValue("login.html"))
        // $(link-login-only) stays as written, for the router to fill in.
        assertTrue(login.contains("$(link-login-only)") && login.contains("1 heure") && login.contains("assets/logo.png"))
        // With the plans at the bottom, the support line stands once, above them.
        design.set("layout.plansPosition", "bottom")
        design.set("info.phone", "+227 90 00 00 00")
        // Splitting on the phone number gives one more piece than the number of times it appears.
        assertEquals(1, String(library.exportFiles(id, design).getValue("login.html")).split("+227 90 00 00 00").size - 1)
        val zip = ByteArrayOutputStream().also { StudioRenderer.zip(files, it) }.toByteArray()
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // The zip places every file under hotspot/.
        assertTrue("hotspot/login.html" in names && "hotspot/assets/logo.png" in names)
    }
}
