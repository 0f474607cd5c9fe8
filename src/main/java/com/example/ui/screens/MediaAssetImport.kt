/*
 * Reads a picked media file into memory on the IO dispatcher and stores it as an asset of the
 * selected entry. It then refreshes the workspace state and reports the outcome through message.
 * The busy flag stays raised for the whole operation and is lowered in finally, even when reading
 * or storing fails. Any exception becomes a refusal message.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.studio.StudioLibrary
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importMediaAsset(
    library: StudioLibrary,
    busy: MutableState<Boolean>,
    ctx: Context,
    uri: Uri,
    selectedId: MutableState<String>,
    assetLabel: MutableState<String>,
    entries: MutableState<List<StudioLibrary.Entry>>,
    assetNames: MutableState<Set<String>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        val bytes =
            withContext(Dispatchers.IO) {
                // A null stream fails here, and the error is reported as a refusal.
                ctx.contentResolver.openInputStream(uri)!!.use { stream ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        val read = stream.read(buf)
                        if (read < 0) break
                        // Reject media larger than 20 MB.
                        if (out.size() + read > 20L * 1024 * 1024) {
                            // The size is checked before writing, so exactly 20,971,520 bytes
                            // passes and one more byte is rejected.
                            throw IllegalArgumentException("Média trop volumineux (maximum 20 Mo).")
                        }
                        out.write(buf, 0, read)
                    }
                    out.toByteArray()
                }
            }
        val active = selectedId.value
        // A blank label falls back to "media". The name shown to the user is the one putAsset
        // returns.
        val label = assetLabel.value.ifBlank { "media" }
        val name = library.putAsset(active, label, bytes)
        // The label is cleared only after a successful store.
        assetLabel.value = ""
        refreshWorkspace(library, entries, selectedId, assetNames)
        // Kilobytes round down, so a 1,500-byte file shows 1 Ko.
        message.value = "Média ajouté : $name (${bytes.size / 1024} Ko). Sélectionnez-le dans un champ « Fichier »."
    } catch (e: Exception) {
        message.value = "Média refusé : ${e.message}"
    } finally {
        busy.value = false
    }
}
