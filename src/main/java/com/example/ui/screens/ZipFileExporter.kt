/*
 * Builds a zip of one design's exported files in the cache directory and returns it. The name
 * joins the slug of the design's info.wifiName string with the current time in milliseconds.
 * Exports made in different milliseconds therefore get distinct file names.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary
import com.example.studio.StudioRenderer
import java.io.File

internal class ZipFileExporter(
    private val ctx: Context,
    private val design: StudioDesign,
    private val library: com.example.studio.StudioLibrary,
    private val selectedIdState: MutableState<String>,
) {

    suspend fun export(): File {
        val file = File(ctx.cacheDir, "studio-${StudioLibrary.slug(design.str("info.wifiName"))}-${System.currentTimeMillis()}.zip")
        val files = library.exportFiles(selectedId(selectedIdState), design)
        file.outputStream().use { output -> StudioRenderer.zip(files, output, "hotspot") }
        return file
    }
}
