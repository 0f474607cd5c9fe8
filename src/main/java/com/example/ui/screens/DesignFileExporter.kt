/*
 * Writes the library's JSON export of one design into the app cache directory as design-<id>.json
 * and returns that file.
 */
package com.example.ui.screens

import android.content.Context
import java.io.File

internal class DesignFileExporter(
    private val ctx: Context,
    private val id: String,
    private val library: com.example.studio.StudioLibrary,
) {

    suspend fun export(): File {
        val file = File(ctx.cacheDir, "design-$id.json")
        file.writeText(library.exportJson(id))
        return file
    }
}
