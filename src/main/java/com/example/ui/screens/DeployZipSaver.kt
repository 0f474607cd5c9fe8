/*
 * Writes the deploy ZIP on the IO dispatcher and turns the outcome into a French status message in
 * the shared state rather than letting an error reach the caller.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDeployZip(ctx: Context, uri: Uri, f: LinkedHashMap<String, ByteArray>, msg: MutableState<String?>) {
    val r = runCatching {
        withContext(Dispatchers.IO) { writeDeployZip(ctx, uri, f) }
        "ZIP enregistré : dossier hotspot complet + manifest.json + rapport de validation."
    }
    // On failure the exception's message is shown and the function returns before the success text
    // can overwrite it.
    r.exceptionOrNull()?.let { msg.value = "Enregistrement impossible : ${it.message}"; return }
    msg.value = r.getOrThrow()
}
