package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.VoucherTemplate
import com.example.templates.TemplateArchive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the template to the chosen document on the IO dispatcher and reports the outcome. */
internal suspend fun exportTemplate(
    context: Context,
    uri: Uri,
    template: VoucherTemplate,
    templateMessage: MutableState<String>
) {
    try {
        // The message is set only after withContext returns, so success is reported only once
        // writing finished without throwing.
        withContext(Dispatchers.IO) { writeTemplate(context, uri, template) }
        templateMessage.value = "Modèle exporté, sans identifiants du lot."
    } catch (error: Exception) {
        templateMessage.value = "Export impossible : ${error.message}"
    }
}

// The archive holds only the title and content, so no batch credentials leave with the file.
private fun writeTemplate(context: Context, uri: Uri, template: VoucherTemplate) {
    val output = context.contentResolver.openOutputStream(uri) ?: error("Fichier inaccessible.")
    output.use { it.write(TemplateArchive.encode(template).toByteArray(Charsets.UTF_8)) }
}
