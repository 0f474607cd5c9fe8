package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.VoucherTemplate
import com.example.mikhmon.VoucherTemplates
import com.example.templates.TicketVisualDesign
import com.example.ui.theme.kawarBg

/**
 * Éditeur de design de ticket, affiché en plein écran dans une boîte de dialogue.
 * Le design est lu depuis le contenu du modèle fourni, sinon un design par défaut est utilisé.
 */
@Composable
fun TicketDesignEditor(
    template: VoucherTemplate?,
    hotspotName: String,
    item: VoucherTemplates.VoucherItem?,
    onClose: () -> Unit,
    onSave: (VoucherTemplate, (Result<VoucherTemplate>) -> Unit) -> Unit
) {
    // Remember has no key, so the design is parsed only on first composition; a later, different
    // template argument leaves it unchanged. With no template, a default design is used.
    var v by remember { mutableStateOf(template?.let { TicketVisualDesign.parse(it.content) } ?: TicketVisualDesign()) }
    var title by remember { mutableStateOf(template?.title ?: "Mon ticket personnalisé") }
    // While true, dismiss requests are ignored, so the dialog cannot close during a save.
    var saving by remember { mutableStateOf(false) }
    // An empty string means no save error to show.
    var saveError by remember { mutableStateOf("") }

    // Ticket d'exemple pour l'aperçu quand aucun n'est fourni.
    val example = item ?: VoucherTemplates.VoucherItem(0, "APERÇU", "APERÇU", null, null, "200", "1 jour", "1h")

    // La boîte de dialogue ne se ferme pas pendant l'enregistrement.
    Dialog(onDismissRequest = { if (!saving) onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // FillMaxSize can only cover the whole screen because the dialog turns off the platform
        // default width.
        Surface(modifier = Modifier.fillMaxSize(), color = kawarBg) {
        }
    }
}
