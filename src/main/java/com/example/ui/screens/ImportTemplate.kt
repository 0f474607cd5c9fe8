/*
 * Reads a template archive from a chosen document on the IO dispatcher and places it in UI state
 * as an unsaved draft, raising the import dialog flag. Any exception during the read leaves the
 * draft and dialog untouched and only sets an error message.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.VoucherTemplate
import com.example.templates.TemplateArchive
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a template from the chosen document and opens it as a draft for review before saving.
 */
internal suspend fun importTemplate(
    context: Context,
    uri: Uri,
    editingTemplate: MutableState<VoucherTemplate?>,
    showPhpImportDialog: MutableState<Boolean>,
    templateMessage: MutableState<String>
) {
    try {
        val imported = withContext(Dispatchers.IO) { readImportedTemplate(context, uri) }
        editingTemplate.value = imported
        showPhpImportDialog.value = true
        templateMessage.value = "Modèle importé en brouillon. Vérifiez-le puis enregistrez."
    } catch (error: Exception) {
        templateMessage.value = "Import impossible : ${error.message}"
    }
}

private fun readImportedTemplate(context: Context, uri: Uri): VoucherTemplate {
    // A null stream becomes an error, which the caller's catch reports as the import failure
    // message.
    return context.contentResolver.openInputStream(uri)?.use { input -> TemplateArchive.read(input) }
        ?: error("Fichier inaccessible.")
}
