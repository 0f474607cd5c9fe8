package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.VoucherTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the template to the chosen document on the IO dispatcher and reports the outcome. */
private suspend fun exportTemplate(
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
