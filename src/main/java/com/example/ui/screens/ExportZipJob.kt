/*
 * Exports the selected design as a ZIP and reports progress through shared Compose state. build
 * stops with the diagnostic errors when the design is invalid. Otherwise it writes the archive off
 * the main thread, keeps the file in pendingZip, and opens a save picker named from the Wi-Fi name
 * slug.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportZipJob(
    private val library: StudioLibrary,
    private val design: StudioDesign,
    private val zipDestination: ManagedActivityResultLauncher<String, Uri?>,
    private val busy: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
    private val message: MutableState<String>,
    private val ctx: Context,
    private val pendingZip: MutableState<File?>,
) {
    suspend fun build() {
        busy.value = true
        try {
            val report = library.diagnostics(selectedId.value, design)
            if (!report.valid) {
                message.value = "Export bloqué : ${report.errors.joinToString(" · ")}"
                return
        }
            val zip = withContext(Dispatchers.IO) { ZipFileExporter(ctx, design, library, selectedId).export() }
            pendingZip.value = zip
            zipDestination.launch("hotspot-${StudioLibrary.slug(design.str("info.wifiName"))}.zip")
            // Size is in whole kibibytes, rounded down, so a 1500-byte file shows 1 Ko; any
            // warnings are appended.
            message.value = "Choisissez où enregistrer le ZIP (${zip.length() / 1024} Ko). " +
                "Votre ancien dossier HotSpot reste inchangé." +
                if (report.warnings.isEmpty()) "" else " Avertissements : ${report.warnings.joinToString(" · ")}"
        } catch (e: Exception) {
            message.value = "Export impossible : ${e.message}"
        } finally {
            // Runs on every path, including the early return for an invalid report.
            busy.value = false
        }
    }
}
