/*
 * Copies a local ZIP file to a chosen document Uri on the IO dispatcher and reports the outcome in
 * message.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveZipDestination(
    busy: MutableState<Boolean>,
    ctx: Context,
    uri: Uri,
    file: File,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            // If the resolver returns no stream, checkNotNull throws with this text, and the catch
            // below shows it.
            val output = checkNotNull(ctx.contentResolver.openOutputStream(uri, "w")) {
                "Le dossier choisi n’est pas accessible."
            }
            output.use { destination -> file.inputStream().use { it.copyTo(destination) } }
        }
        message.value = "ZIP complet enregistré à l’emplacement choisi."
    } catch (error: Exception) {
        message.value = "Enregistrement du ZIP impossible : ${error.message}"
    } finally {
        // Runs on success and on failure, so busy always returns to false.
        busy.value = false
    }
}
