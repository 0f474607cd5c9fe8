/*
 * Shows a full-screen dialog for editing a ticket's visual design and saving it as a voucher
 * template. One TicketVisualDesign sits in a state object, and each control replaces it with a
 * modified copy. That same state feeds a live HTML preview, which the print template engine builds
 * and a WebView shows. Saving renders the design to HTML and passes it, with the trimmed title and
 * a template name, to the caller's onSave. The editor then waits for the result callback, which
 * clears the saving flag and either closes the dialog or shows an error. Small private helpers
 * wrap the state writes so that each click handler is a single call.
 */
package com.example.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.NetworkSafety
import com.example.data.VoucherTemplate
import com.example.mikhmon.VoucherTemplates
import com.example.templates.TemplateArchive
import com.example.templates.TicketVisualDesign
import com.example.templates.VoucherPaper
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarDanger
import com.example.ui.theme.KawarSignal
import com.example.ui.theme.KawarSurfaceBorder
import com.example.ui.theme.KawarTextPrimary
import com.example.ui.theme.KawarTextSecondary
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarTextSecondary
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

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
    // Held as states, not delegates: saveTemplate writes them from its result callback.
    val v = remember { mutableStateOf(template?.let { TicketVisualDesign.parse(it.content) } ?: TicketVisualDesign()) }
    // The title starts from the template's title or a default. Edits go through limitTitle, and
    // the save button needs the title to be non-blank.
    val title = remember { mutableStateOf(template?.title ?: "Mon ticket personnalisé") }
    // Saving is true from the start of a save until its result callback. While it is true, Cancel
    // and Save are disabled, dismissal is ignored and the save button label changes.
    val saving = remember { mutableStateOf(false) }
    // Holds the message from the last failed save. An empty string means no error row is shown,
    // and saveTemplate clears it at the start of each new attempt.
    val saveError = remember { mutableStateOf("") }

    // Ticket d'exemple pour l'aperçu quand aucun n'est fourni.
    val example = item ?: VoucherTemplates.VoucherItem(0, "APERÇU", "APERÇU", "vc", "", "200", "1 jour", "1h")
    // With a real item the header shows "Ticket #" plus its number, so item number 5 gives "Ticket
    // #5". With no item it shows "Code".
    val subtitle = item?.let { "Ticket #" + it.num } ?: "Code"

    // La boîte de dialogue ne se ferme pas pendant l'enregistrement.
    Dialog(onDismissRequest = { if (!saving.value) onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = kawarBg) {
            // systemBarsPadding keeps the header and form clear of the status and navigation bars.
            // imePadding shrinks the area when the keyboard is open, so the focused text field
            // stays reachable.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .imePadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                // The title column takes the remaining width through weight(1f), which leaves
                // Cancel and Save at their natural sizes on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = tr("Créer votre ticket"),
                            style = MaterialTheme.typography.titleLarge,
                            color = KawarTextPrimary,
                            maxLines = 1
                        )
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = KawarSignal,
                            maxLines = 1
                        )
                    }
                    // Cancel is disabled while the save runs; the result callback clears it.
                    TextButton(onClick = { onBackClick(onClose) }, enabled = !isSavingState(saving)) {
                        Text(tr("Annuler"))
                    }
                    // Save is enabled only when no save is running, the design passes valid() and
                    // the title has non-blank text. onClose is passed as the completion action, so
                    // a successful save closes the editor.
                    KawarButton(
                        onClick = { onSaveClick(template, onSave, saving, saveError, title, v, onClose) },
                        enabled = !isSavingState(saving) && v.value.valid() && title.value.isNotBlank(),
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("ticket-save-top")
                    ) {
                        // The label reads the saving state, so it switches to the in-progress text
                        // while a save is pending.
                        SaveButtonText(saving)
                    }
                }
                // The red error line appears under the header only after a failed save. It stays
                // until the next save attempt clears it.
                if (saveError.value.isNotBlank()) Text(
                    text = saveError.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = KawarDanger
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = KawarSurfaceBorder)
                // weight(1f) gives this scrolling form all the height left below the header and
                // divider. The header and buttons stay fixed while the form scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Edits pass through limitTitle, which keeps the first 120 characters. A
                    // longer pasted name is cut rather than rejected.
                    KawarTextField(
                        value = title.value,
                        onValueChange = { limitTitle(title, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nom du design visuel") }
                    )
                    // False selects the single-ticket preview and true selects the full-page
                    // preview. The value is remembered, so it survives recomposition while the
                    // editor stays open.
                    val perPageGroupShown = remember { mutableStateOf(false) }
                    // The two chips appear only when the design has a per-page grid. With free
                    // placement the preview always shows a single ticket.
                    if (v.value.perPage > 0) Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        FilterChip(
                            selected = !perPageGroupShown.value,
                            onClick = { perPageGroupShown.value = false },
                            label = { Text(tr("Tickets par page")) },
                            modifier = Modifier
                        )
                        FilterChip(
                            selected = perPageGroupShown.value,
                            onClick = { perPageGroupShown.value = true },
                            label = { Text(tr("Aperçu")) },
                            modifier = Modifier.testTag("ticket-page-preview")
                        )
                    }
                    // The page preview is used only when the chip asks for it and perPage is still
                    // above zero. Switching to free placement therefore falls back to
                    // single-ticket mode, even if the remembered flag is still true.
                    val isCurrentDocumentOpen = perPageGroupShown.value && v.value.perPage > 0
                    // An invalid design shows no preview at all. The currency comes from the
                    // example item, which is the real first ticket when one was passed in.
                    if (v.value.valid()) TicketDesignPreview(v.value, example.currency, example, isCurrentDocumentOpen, hotspotName)
                    // The !! calls rely on gridSize being non-null whenever perPage is above zero.
                    // With perPage 24 and gridSize (3, 8), for example, the line reads "… 24
                    // tickets par page A4 (3 × 8). …".
                    if (v.value.perPage > 0) Text(
                        text = tr("Grille opérateur :") + " " + v.value.perPage + " " + tr("tickets par page A4") +
                            " (" + v.value.gridSize!!.first + " × " + v.value.gridSize!!.second + "). " +
                            tr("Tailles ajustées automatiquement à la case."),
                        style = MaterialTheme.typography.bodySmall,
                        color = KawarSignal
                    )
                    // The hint depends on whether a real item was passed, matching the choice of
                    // example ticket above.
                    Text(
                        text = if (item == null) "Aperçu avec un code fictif. Même HTML, polices et dimensions que l’impression." else "Aperçu du premier ticket avec le moteur d’impression. Le QR contient son code.",
                        style = MaterialTheme.typography.bodySmall,
                        color = KawarTextSecondary
                    )
                    Text(text = tr("Styles de départ"), style = MaterialTheme.typography.titleMedium)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each preset pairs a display name with a complete design. applyDesign
                        // swaps in the whole design, so colours, paper, grid and any texts typed
                        // so far are all overwritten by the preset.
                        for (entry in TicketVisualDesign.presets) {
                            val presetName = entry.first
                            val preset = entry.second
                            KawarOutlinedButton(onClick = { applyDesign(preset, v) }) { OutlinedLabel(presetName) }
                        }
                    }
                    Text(text = tr("Format d’impression"), color = KawarTextPrimary)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // There is one chip per VoucherPaper entry. Choosing any paper other than
                        // A4 also resets the grid to "free" through applyPaper.
                        for (paper in VoucherPaper.entries) {
                            val targetPaper = paper
                            FilterChip(
                                selected = v.value.paper == targetPaper,
                                onClick = { applyPaper(targetPaper, v) },
                                label = { PaperLabel(targetPaper) }
                            )
                        }
                    }
                    // Grid choices appear only for A4 paper, which matches applyPaper discarding
                    // the grid for every other paper.
                    if (v.value.paper == VoucherPaper.A4) {
                        Text(text = tr("Tickets par page A4"), color = KawarTextPrimary)
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // "free" is the grid key meaning no fixed grid. clearGrid writes it
                            // back, and this chip is selected when the stored grid equals it.
                            FilterChip(
                                selected = v.value.grid == "free",
                                onClick = { clearGrid(v) },
                                label = { Text(tr("Libre")) }
                            )
                            // GRIDS maps a key to a size pair. The preview uses first as the
                            // column count and second as the row count, so a pair (2, 5) is
                            // labelled "2 × 5". The chip's test tag embeds the key.
                            for (entry in TicketVisualDesign.GRIDS) {
                                val gridKey = entry.key
                                val gridSize = entry.value
                                FilterChip(
                                    selected = v.value.grid == gridKey,
                                    onClick = { applyGrid(v, gridKey) },
                                    label = { Text("${gridSize.first} × ${gridSize.second}") },
                                    modifier = Modifier.testTag("ticket-grid-$gridKey")
                                )
                            }
                        }
                    }
                    // Each colour field forwards raw text, at most 7 characters. The design can
                    // therefore hold a partial hex string while the user types, and valid() then
                    // decides whether Save and the preview are available.
                    ColorChoice(
                        title = "Couleur principale",
                        value = v.value.accent,
                        onValueChange = { v.value = v.value.copy(accent = it) }
                    )
                    ColorChoice(
                        title = "Fin du dégradé",
                        value = v.value.secondary,
                        onValueChange = { v.value = v.value.copy(secondary = it) }
                    )
                    ColorChoice(
                        title = "Fond du ticket",
                        value = v.value.background,
                        onValueChange = { v.value = v.value.copy(background = it) }
                    )
                    ColorChoice(
                        title = "Texte du ticket",
                        value = v.value.ink,
                        onValueChange = { v.value = v.value.copy(ink = it) }
                    )
                    // The label shows the stored integer radius in pixels.
                    Text(text = "Arrondi : " + v.value.radius + "px", color = KawarTextPrimary)
                    // steps = 23 splits the range 0..24 into 25 stops, one per pixel. roundToInt
                    // turns the slider's float into the stored Int, so 11.98 becomes 12.
                    Slider(value = v.value.radius.toFloat(), onValueChange = { v.value = v.value.copy(radius = it.roundToInt()) }, valueRange = 0f..24f, steps = 23)
                    // Each option pair is a stored key and the label shown. The key, for example
                    // "center", is what goes into the design.
                    DesignOptions(
                        label = "Alignement",
                        options = listOf("left" to "Gauche", "center" to "Centré", "right" to "Droite"),
                        value = v.value.alignment,
                        onChange = { v.value = v.value.copy(alignment = it) }
                    )
                    DesignOptions(
                        label = "Police",
                        options = listOf("sans-serif" to "Sans sérif", "serif" to "Sérif", "monospace" to "Code"),
                        value = v.value.font,
                        onChange = { v.value = v.value.copy(font = it) }
                    )
                    // The code font offers the same keys as the main font but is stored in a
                    // separate field, so the two can differ.
                    DesignOptions(
                        label = "Police du code",
                        options = listOf("sans-serif" to "Sans sérif", "serif" to "Sérif", "monospace" to "Code"),
                        value = v.value.codeFont,
                        onChange = { v.value = v.value.copy(codeFont = it) }
                    )
                    // "none" is stored as a key like the other border styles. Interpreting it is
                    // left to the design's HTML output.
                    DesignOptions(
                        label = "Bordure",
                        options = listOf("solid" to "Pleine", "dashed" to "Tirets", "dotted" to "Points", "none" to "Aucune"),
                        value = v.value.borderStyle,
                        onChange = { v.value = v.value.copy(borderStyle = it) }
                    )
                    // Each Triple holds a label, the current value and the allowed range. The list
                    // position is what onValueChange below uses to pick the field, so reordering
                    // or inserting an entry means changing the when branches too.
                    val sliders = listOf(
                        Triple("Taille du code", v.value.codeSize, 8..36),
                        Triple("Taille du texte", v.value.textSize, 5..14),
                        Triple("Largeur A4 en mm", v.value.widthMm, 28..100),
                        Triple("Marge intérieure en mm", v.value.paddingMm, 0..6),
                        Triple("Taille du titre", v.value.titleSize, 6..20),
                        Triple("Taille du QR en mm", v.value.qrSizeMm, 10..25),
                    )
                    for ((index, item) in sliders.withIndex()) {
                        val label = item.first
                        val value = item.second
                        val range = item.third
                        Text(text = "$label : $value")
                        // No steps are set, so the slider moves continuously and only the stored
                        // value is rounded. For example, 12.6 on "Taille du code" stores 13, and
                        // the label then shows 13.
                        Slider(
                            value = value.toFloat(),
                            onValueChange = {
                                // The index follows the order of the sliders list above
                                val size = it.roundToInt()
                                v.value = when (index) {
                                    0 -> v.value.copy(codeSize = size)
                                    1 -> v.value.copy(textSize = size)
                                    2 -> v.value.copy(widthMm = size)
                                    3 -> v.value.copy(paddingMm = size)
                                    4 -> v.value.copy(titleSize = size)
                                    else -> v.value.copy(qrSizeMm = size)
                                }
                            },
                            valueRange = range.first.toFloat()..range.last.toFloat()
                        )
                    }
                    Text(text = tr("Champs visibles"), style = MaterialTheme.typography.titleMedium)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = tr("QR du code (généré hors ligne)"),
                            modifier = Modifier.weight(1f)
                        )
                        // The QR switch sits outside the visibleFields list, so it writes showQr
                        // directly rather than through an index.
                        Switch(checked = v.value.showQr, onCheckedChange = { v.value = v.value.copy(showQr = it) })
                    }
                    // This list uses the same index-coupled pattern as the sliders. Position 0 is
                    // the gradient flag rather than a visible field, and the last position,
                    // showPortal, is reached through the else branch.
                    val visibleFields = listOf(
                        "Dégradé" to v.value.gradient,
                        "Mot de passe" to v.value.showPassword,
                        "Prix" to v.value.showPrice,
                        "Profil" to v.value.showProfile,
                        "Validité" to v.value.showValidity,
                        "Durée" to v.value.showDuration,
                        "Données" to v.value.showData,
                        "Point de vente" to v.value.showPoint,
                        "Adresse du portail" to v.value.showPortal,
                    )
                    for ((index, item) in visibleFields.withIndex()) {
                        val label = item.first
                        val checked = item.second
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = tr(label),
                                modifier = Modifier.weight(1f)
                            )
                            // The checked value comes from the list built during this composition.
                            // Each write copies the current v.value, so changes already made by
                            // other switches are kept.
                            Switch(
                                checked = checked,
                                onCheckedChange = {
                                    v.value = when (index) {
                                        0 -> v.value.copy(gradient = it)
                                        1 -> v.value.copy(showPassword = it)
                                        2 -> v.value.copy(showPrice = it)
                                        3 -> v.value.copy(showProfile = it)
                                        4 -> v.value.copy(showValidity = it)
                                        5 -> v.value.copy(showDuration = it)
                                        6 -> v.value.copy(showData = it)
                                        7 -> v.value.copy(showPoint = it)
                                        else -> v.value.copy(showPortal = it)
                                    }
                                },
                                modifier = Modifier
                            )
                        }
                    }
                    Text(text = tr("Finitions professionnelles"), style = MaterialTheme.typography.titleMedium)
                    // Index 0 is cut marks, 1 the serial number, 2 the price badge, and 3, through
                    // else, the security pattern. The when below must follow this order.
                    val finishOptions = listOf(
                        "Repères de découpe" to v.value.cutMarks,
                        "Numéro de série" to v.value.showSerial,
                        "Prix en badge" to v.value.priceBadge,
                        "Motif de sécurité" to v.value.securityPattern,
                    )
                    for ((index, item) in finishOptions.withIndex()) {
                        val label = item.first
                        val checked = item.second
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = tr(label),
                                modifier = Modifier.weight(1f)
                            )
                            // The test tag carries the list index, for example "ticket-pro-2" for
                            // the price badge, so reordering the list also changes the tags.
                            Switch(
                                checked = checked,
                                onCheckedChange = {
                                    v.value = when (index) {
                                        0 -> v.value.copy(cutMarks = it)
                                        1 -> v.value.copy(showSerial = it)
                                        2 -> v.value.copy(priceBadge = it)
                                        else -> v.value.copy(securityPattern = it)
                                    }
                                },
                                modifier = Modifier.testTag("ticket-pro-$index")
                            )
                        }
                    }
                    // Letter spacing is an integer count of pixels, shown next to the label.
                    Text(text = tr("Espacement des lettres du code") + " : " + v.value.codeSpacing + "px", color = KawarTextPrimary)
                    // steps = 3 inside the range 0..4 gives five stops, 0, 1, 2, 3 and 4, so each
                    // position is a whole pixel.
                    Slider(value = v.value.codeSpacing.toFloat(), onValueChange = { v.value = v.value.copy(codeSpacing = it.roundToInt()) }, valueRange = 0f..4f, steps = 3)
                    // The watermark and the text fields below store text as typed, without
                    // trimming. Only the title goes through limitTitle.
                    KawarTextField(
                        value = v.value.watermark,
                        onValueChange = { v.value = v.value.copy(watermark = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Filigrane discret") },
                        singleLine = true
                    )
                    KawarTextField(
                        value = v.value.instructions,
                        onValueChange = { v.value = v.value.copy(instructions = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Instructions") },
                        placeholder = { Text("Instructions") }
                    )
                    KawarTextField(
                        value = v.value.supportLine,
                        onValueChange = { v.value = v.value.copy(supportLine = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ligne commerciale et contact") },
                        singleLine = true
                    )
                    // The code label is also read by the Compose-only preview below, where it is
                    // shown above the username.
                    KawarTextField(
                        value = v.value.codeLabel,
                        onValueChange = { v.value = v.value.copy(codeLabel = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Libellé du code") }
                    )
                    KawarTextField(
                        value = v.value.footer,
                        onValueChange = { v.value = v.value.copy(footer = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Pied du ticket") }
                    )
                }
            }
        }
    }
}

/**
 * Shows a label and a horizontally scrolling row with one filter chip per (key, label) pair. The
 * chip whose key equals value is selected, and a click reports that chip's key through onChange. A
 * value that matches no key leaves every chip unselected without changing anything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DesignOptions(
    label: String,
    options: List<Pair<String, String>>,
    value: String,
    onChange: (String) -> Unit
) {
    Text(text = label, color = KawarTextPrimary)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Options render in list order, so the first pair appears leftmost.
        for ((key, text) in options) {
            FilterChip(selected = value == key, onClick = { onChange(key) }, label = { Text(text) })
        }
    }
}

// Hex colour text field with a row of preset colour swatches.
@Composable
private fun ColorChoice(title: String, value: String, onValueChange: (String) -> Unit) {
    // Combines a text field with a swatch row. Both report through the same onValueChange, so
    // typing and tapping a swatch update the same design field.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Input is cut to 7 characters, the length of "#RRGGBB". The field shows an error while
        // the text is not "#" followed by exactly six hex digits, but the value is still passed
        // on.
        KawarTextField(
            value = value,
            onValueChange = { onValueChange(it.take(7)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr(title)) },
            supportingText = { Text("#RRGGBB") },
            isError = !value.matches(Regex("#[0-9a-fA-F]{6}")),
            singleLine = true
        )
        // Each swatch stores its exact string. The border check ignores case, so a typed "#ffffff"
        // highlights the "#FFFFFF" swatch.
        val presets = listOf("#0052D4", "#00A3FF", "#00C853", "#9333EA", "#EF4444", "#F59E0B", "#FFFFFF", "#172033")
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            presets.forEach { hex ->
                val clean = hex.removePrefix("#")
                // Removing "#" and parsing the rest in base 16 gives the RGB value. OR with
                // 0xFF000000 then sets full alpha, so "#00A3FF" becomes 0xFF00A3FF, an opaque
                // colour for the swatch.
                val hexColor = (clean.toLong(16) or 0xFF000000L)
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(Color(hexColor), CircleShape)
                        .border(
                            width = if (value.equals(hex, ignoreCase = true)) 3.dp else 1.dp,
                            color = KawarTextSecondary,
                            shape = CircleShape
                        )
                        .clickable { onValueChange(hex) }
                )
            }
        }
    }
}

/**
 * Starts a save. It marks saving, clears any old error, picks the template name, and hands onSave
 * a new VoucherTemplate together with a result callback. The title is trimmed, and the content is
 * the design's html() at the moment of the click. The callback clears saving, calls onDone only on
 * success, and on failure stores a message built by NetworkSafety.message, with "Enregistrement
 * impossible." as the fallback text.
 */
private fun saveTemplate(
    template: VoucherTemplate?,
    onSave: (VoucherTemplate, (Result<VoucherTemplate>) -> Unit) -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
    title: MutableState<String>,
    design: MutableState<TicketVisualDesign>,
    onDone: () -> Unit,
) {
    // Saving is set before onSave runs, so the buttons disable at once. If onSave calls back
    // synchronously, the callback's clearSaving still runs after this point and leaves the flag
    // false.
    markSaving(saving)
    error.value = ""
    // Protected templates are never overwritten; a new id is generated instead
    val templateId = template?.name
        ?.takeIf { !TemplateArchive.isProtected(it) }
        ?: "tpl_${UUID.randomUUID()}"
    // Because the name comes from the template, saving an editable template passes its existing
    // name again. A new or protected template gets a fresh "tpl_" name built from a random UUID.
    onSave(
        VoucherTemplate(
            name = templateId,
            title = title.value.trim(),
            content = design.value.html(),
        ),
    ) { result ->
        clearSaving(saving)
        // On success onDone runs, and the editor wires that to onClose. On failure the dialog
        // stays open with the error shown.
        result.onSuccess { onDone() }
        // exceptionOrNull is non-null only for a failed Result, so exactly one of the two lines
        // acts on any given result.
        result.exceptionOrNull()?.let { error.value = NetworkSafety.message(it, "Enregistrement impossible.") }
    }
}

/**
 * Calls onBack directly. The Cancel button is disabled while saving, so this runs only when no
 * save is pending.
 */
private fun onBackClick(onBack: () -> Unit) {
    onBack()
}

/**
 * Forwards all arguments unchanged to saveTemplate, with onDone as the completion action.
 */
private fun onSaveClick(
    template: VoucherTemplate?,
    onSave: (VoucherTemplate, (Result<VoucherTemplate>) -> Unit) -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
    title: MutableState<String>,
    design: MutableState<TicketVisualDesign>,
    onDone: () -> Unit,
) {
    saveTemplate(template, onSave, saving, error, title, design, onDone)
}

/**
 * Reads the saving state during composition, so the label recomposes when a save starts or
 * finishes.
 */
@Composable
private fun RowScope.SaveButtonText(saving: MutableState<Boolean>) {
    Text(tr(if (isSavingState(saving)) "Enregistrement…" else "Enregistrer"))
}

/**
 * take(120) keeps at most the first 120 characters. Shorter text is stored unchanged, and a
 * 150-character paste keeps only its first 120.
 */
private fun limitTitle(title: MutableState<String>, value: String) {
    title.value = value.take(120)
}

/**
 * Reading .value inside a composable subscribes that scope to the state, which is how the buttons
 * re-enable after clearSaving.
 */
private fun isSavingState(state: MutableState<Boolean>): Boolean = state.value

/**
 * This is the single place the saving flag is written. markSaving and clearSaving are the only
 * callers.
 */
private fun setSavingValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called from the save result callback for both success and failure.
 */
private fun clearSaving(state: MutableState<Boolean>) {
    setSavingValue(state, false)
}

/**
 * Called at the start of saveTemplate, before onSave.
 */
private fun markSaving(state: MutableState<Boolean>) {
    setSavingValue(state, true)
}

/**
 * Replaces the entire design object. Nothing from the previous design is merged in.
 */
private fun applyDesign(design: TicketVisualDesign, state: MutableState<TicketVisualDesign>) {
    state.value = design
}

/**
 * Shows the preset name as the outlined button's text.
 */
@Composable
private fun RowScope.OutlinedLabel(value: String) {
    Text(value)
}

// Only A4 keeps its grid; any other paper falls back to free placement
private fun applyPaper(selected: VoucherPaper, design: MutableState<TicketVisualDesign>) {
    // The grid is not remembered across paper changes. Going from A4 with a grid to another paper
    // and back to A4 leaves the grid at "free".
    design.value = design.value.copy(paper = selected, grid = if (selected == VoucherPaper.A4) design.value.grid else "free")
}

@Composable
private fun PaperLabel(paper: VoucherPaper) {
    // Shows the enum entry's label as the chip text.
    Text(paper.label)
}

private fun clearGrid(design: MutableState<TicketVisualDesign>) {
    // Setting "free" removes the per-page grid, and the per-page preview chips and grid text then
    // depend on perPage dropping to zero.
    design.value = design.value.copy(grid = "free")
}

private fun applyGrid(design: MutableState<TicketVisualDesign>, value: String) {
    // Stores the GRIDS key as given. The paper is left unchanged, and grid chips are shown only on
    // A4.
    design.value = design.value.copy(grid = value)
}

/**
 * Shows the product of the pair's two values as text, so (3, 8) shows "24".
 */
@Composable
private fun PairProduct(value: Pair<Int, Int>) {
    Text("${value.first * value.second}")
}

// Parses "#RRGGBB" into an opaque color.
private fun legacyTicketDesignColor(hex: String): Color =
    Color((hex.substring(1).toLong(16) or 0xFF000000))

/**
 * Draws a ticket with Compose text instead of HTML. A header bar shows appName on a gradient from
 * accent to secondary, or a flat accent fill when the gradient is off, in the text colour that
 * TicketVisualDesign.contrast picks for accent. The body lists fields according to the design's
 * show flags and uses the design's sizes as sp. Colours pass through legacyTicketDesignColor, so a
 * colour string without six hex digits after the first character makes it throw.
 */
@Composable
private fun LegacyTicketDesignPreview(
    appName: String,
    design: TicketVisualDesign,
    item: VoucherTemplates.VoucherItem
) {
    Column {
        Text(
            appName,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            legacyTicketDesignColor(design.accent),
                            legacyTicketDesignColor(if (design.gradient) design.secondary else design.accent)
                        )
                    )
                )
                .padding(14.dp),
            color = legacyTicketDesignColor(TicketVisualDesign.contrast(design.accent)),
            fontWeight = FontWeight.Bold
        )
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            if (design.showProfile) {
                // The profile line combines the profile name and the ticket number, so profile
                // "1h" with number 3 gives "1h · Ticket 3".
                Text("${item.profile} · Ticket ${item.num}", fontSize = design.textSize.sp)
            }
            Text(design.codeLabel, fontSize = design.textSize.sp)
            Text(
                item.username,
                fontSize = design.codeSize.sp,
                fontWeight = FontWeight.Bold
            )
            if (design.showPassword) {
                Text(
                    "Mot de passe : ${if (item.usermode == "vc") item.username else item.password}",
                    fontSize = design.textSize.sp
                )
            }
            if (design.showPrice) {
                // The price line has no fontSize, so it uses the default text size rather than
                // design.textSize.
                Text(
                    "${item.price} ${item.currency}",
                    fontWeight = FontWeight.Bold
                )
            }
            if (design.showValidity) {
                Text("Validité : ${item.validity}", fontSize = design.textSize.sp)
            }
            if (design.showDuration) {
                Text("Durée : ${item.timeLimit}", fontSize = design.textSize.sp)
            }
            if (design.showData) {
                Text(
                    "Données : ${item.dataLimit.ifBlank { "Illimité" }}",
                    fontSize = design.textSize.sp
                )
            }
            // The point of sale appears only when the flag is on and the name is not blank, so an
            // empty name never leaves an empty line.
            if (design.showPoint && item.pointName.isNotBlank()) {
                Text(item.pointName, fontSize = design.textSize.sp)
            }
            Text(design.footer, fontSize = design.textSize.sp)
        }
    }
}

/**
 * Renders the design through VoucherTemplates.printableTemplateHtml, the same HTML path used for
 * printing, and shows it in a WebView. In sheet mode it fills a full page with demo tickets.
 * Otherwise it shows the single seller ticket, shrunk to one grid cell when the design has a grid.
 */
@Composable private fun TicketDesignPreview(design: TicketVisualDesign, currency: String, seller: VoucherTemplates.VoucherItem, sheet: Boolean = false, hotspotName: String = "portail.local") {
    // The HTML is remembered with all five inputs as keys, so any change in design, currency,
    // item, mode or hotspot name rebuilds the string.
    val html = remember(design, currency, seller, sheet, hotspotName) {
        if (sheet) {
            // Builds perPage copies of the seller numbered from 1. Username and password are
            // "DEMO" plus a three-digit index, so index 7 gives "DEMO007" and a full page shows
            // distinct codes.
            val demo = (1..design.perPage).map { index ->
                seller.copy(num = index, username = "DEMO%03d".format(index), password = "DEMO%03d".format(index))
            }
            VoucherTemplates.printableTemplateHtml(
                design.html(),
                demo,
                currency,
                org = hotspotName,
                paper = design.paper
            )
        } else {
            val base = VoucherTemplates.printableTemplateHtml(
                design.html(),
                listOf(seller),
                currency,
                org = hotspotName,
                paper = design.paper
            )
            // The replacements below match the exact text produced by printableTemplateHtml. When
            // a pattern is not found, replace returns the string unchanged, and the preview shows
            // the full sheet layout instead.
            if (design.perPage > 0 && !sheet) {
                // Shrink the sheet to a single grid cell so one ticket fills the preview
                val cellW = "%.1f".format(Locale.US, 200.0 / design.gridSize!!.first.toDouble())
                // Locale.US keeps a decimal point in the CSS values. A grid of (3, 8) gives 200 /
                // 3 = "66.7" mm wide and 287 / 8 = 35.875, written as "35.9" mm tall. A French
                // locale would write "35,9", which is not a CSS length.
                val cellH = "%.1f".format(Locale.US, 287.0 / design.gridSize!!.second.toDouble())
                // Three swaps are made. The sheet is resized to one cell, the grid is reduced to a
                // single track, and the fixed 820-pixel viewport becomes device-width at scale
                // 2.2, so the lone ticket appears enlarged.
                base
                    .replace(".sheet { width:200mm; height:287mm;", ".sheet { width:${cellW}mm; height:${cellH}mm;")
                    .replace("grid-template-columns:repeat(${design.gridSize!!.first}, 1fr); grid-template-rows:repeat(${design.gridSize!!.second}, 1fr);", "grid-template-columns:1fr; grid-template-rows:1fr;")
                    .replace("<meta name=\"viewport\" content=\"width=820\">", "<meta name=\"viewport\" content=\"width=device-width, initial-scale=2.2\">")
            } else base
        }
    }
    // The factory runs once per view. Later HTML changes reach the WebView only through update.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // With JavaScript off, any script in the HTML does not run in the preview.
                settings.javaScriptEnabled = false
                // File and content access are off, so the HTML cannot load local files or content
                // URIs.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // Network loads are blocked, so any remote resource the HTML references is not
                // fetched. Only what is inline in the string is displayed.
                settings.blockNetworkLoads = true
                // A wide viewport together with overview mode fits the page's declared viewport
                // width to the view, which scales the 820-pixel sheet down to the preview's width.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // Pinch zoom is allowed, but the on-screen zoom buttons stay hidden.
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                // A white background is fixed regardless of the app theme, matching paper.
                setBackgroundColor(0xFFFFFFFF.toInt())
            }
        },
        update = { web ->
            // Reload only when the rendered HTML has changed
            if (web.tag != html) {
                // The tag holds the last loaded HTML. Setting it before loading means later
                // recompositions with the same string compare equal and skip reloading.
                web.tag = html
                // With a null base URL, relative links in the HTML have no origin to resolve
                // against. The content is decoded as UTF-8 text/html.
                web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
        onRelease = { web -> web.destroy() },
        modifier = Modifier
            .fillMaxWidth()
            .height(if (sheet) 460.dp else 300.dp)
            .testTag("ticket-html-preview")
    )
}
