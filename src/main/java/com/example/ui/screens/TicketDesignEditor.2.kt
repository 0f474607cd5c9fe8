/*
 * Builds a Compose screen for editing a voucher template's name and visual ticket design, with a
 * live preview and a save action. The design is an immutable TicketVisualDesign value kept in one
 * state holder. Every control reads from it and writes back a copy with one field changed, so the
 * preview and all controls recompose from that single value. Saving passes a copy of the template
 * with the trimmed name, plus the current design, to onSave, and closes the screen only if that
 * call returns without throwing. Two private helpers draw labelled chip groups and color pickers
 * and report choices through callbacks, so the caller keeps ownership of the state.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.VoucherTemplate
import com.example.mikhmon.VoucherTemplates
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
import kotlin.math.roundToInt

// Full-screen editor for a voucher template's visual ticket design, with a live print preview.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketDesignEditor(
    template: VoucherTemplate,
    selectedItem: VoucherTemplates.VoucherItem? = null,
    onDismiss: () -> Unit,
    onSave: (VoucherTemplate, TicketVisualDesign) -> Unit
) {
    // Parsed once per template id. Because the key covers only the id, a changed template.design
    // under the same id is not parsed again.
    val initialDesign = remember(template.id) { TicketVisualDesign.parse(template.design) }
    // Not keyed by template id, so it survives a template change. The save handler sets it and
    // clears it again.
    val busy = remember { mutableStateOf(false) }
    // Holds the design being edited. It is keyed by template id, so passing a different template
    // restarts editing from that template's parsed design and drops unsaved changes.
    val designState = remember(template.id) { mutableStateOf(initialDesign) }
    // Name draft, seeded from the template name. A blank or whitespace-only name starts with the
    // default title, so "  " becomes "Ticket professionnel".
    val draftState = remember(template.id) {
        mutableStateOf(template.name.ifBlank { "Ticket professionnel" })
    }
    // An empty string means no error. The save handler clears it before each attempt and fills it
    // from a thrown exception.
    val errorState = remember(template.id) { mutableStateOf("") }
    // Used both in the header and in the preview: "Ticket " plus the serial of the selected
    // voucher, or "Code" when no voucher was passed.
    val subtitle = selectedItem?.let { "Ticket " + it.serial } ?: "Code"
    // Preview data comes from the chosen voucher, or from one built from the template when none is
    // given, so the preview always has an item to render.
    val item = selectedItem ?: template.toSyntheticVoucherItem()
    Surface {
        // systemBarsPadding and imePadding keep the header and the fields clear of the system bars
        // and the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // The title block takes the leftover width through weight, so the cancel and save
            // buttons keep their natural size.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both header texts are limited to one line, so a long serial cannot push the
                // buttons off the row.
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
                // Cancel is disabled while busy, so the screen cannot be closed during a save.
                TextButton(onClick = { onDismiss() }, enabled = !busy.value) {
                    Text(tr("Annuler"))
                }
                // Enabled only when the editor is not busy, the design passes valid() and the name
                // draft is not blank. The click runs onSave synchronously inside runCatching and
                // resets busy after either outcome.
                KawarButton(
                    onClick = {
                        busy.value = true
                        errorState.value = ""
                        runCatching {
                            // Trimming happens only here. The draft keeps whatever spacing the
                            // user typed.
                            onSave(template.copy(name = draftState.value.trim()), designState.value)
                        }.onSuccess {
                            // onDismiss runs only after onSave has returned normally. A failing
                            // save keeps the editor open with the edits intact.
                            onDismiss()
                        }.onFailure {
                            // Shows the exception message, or the exception class's simple name
                            // when the message is null.
                            errorState.value = it.message ?: it.javaClass.simpleName
                        }
                        busy.value = false
                    },
                    enabled = !busy.value && designState.value.valid() && draftState.value.isNotBlank(),
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("ticket-save-top")
                ) {
                    Text(tr(if (busy.value) "Enregistrement…" else "Enregistrer"))
                }
            }
            // The error line appears only for a non-blank message, between the header and the
            // divider.
            if (errorState.value.isNotBlank()) Text(
                text = errorState.value,
                style = MaterialTheme.typography.bodySmall,
                color = KawarDanger
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = KawarSurfaceBorder)
            // The body takes all the height left under the header and scrolls on its own, so the
            // save button stays in view while long forms are edited.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Edits only the name draft, not the design. The save button stays disabled while
                // this field is blank.
                KawarTextField(
                    value = draftState.value,
                    onValueChange = { draftState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nom du design visuel") }
                )
                // Remembered without a key, so the chosen view mode persists for as long as the
                // editor stays composed, even after a template change. false means the
                // single-ticket view and true means the page view.
                val perPageGroupShown = remember { mutableStateOf(false) }
                // The view-mode chips appear only for designs with a positive perPage.
                if (designState.value.perPage > 0) Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selected while the page view is off.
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
                // True only when the page chip is chosen and the design still has a page grid. If
                // perPage later drops to 0, perPageGroupShown stays true, but this falls back to
                // false and the single-ticket preview.
                val isCurrentDocumentOpen = perPageGroupShown.value && designState.value.perPage > 0
                // The preview is skipped while the design fails valid(), which also keeps the save
                // button disabled.
                if (designState.value.valid()) TicketDesignPreview(designState.value, subtitle, item, isCurrentDocumentOpen)
                // Shown only for a positive perPage, and prints gridSize as "first × second". For
                // example, perPage 8 with gridSize (2, 4) reads "… 8 tickets par page A4 (2 × 4).
                // …".
                if (designState.value.perPage > 0) Text(
                    text = tr("Grille opérateur :") + " " + designState.value.perPage + " " + tr("tickets par page A4") +
                        " (" + designState.value.gridSize!!.first + " × " + designState.value.gridSize!!.second + "). " +
                        tr("Tailles ajustées automatiquement à la case."),
                    style = MaterialTheme.typography.bodySmall,
                    color = KawarSignal
                )
                // The hint depends only on whether a real voucher was passed, the same test that
                // chooses the preview item.
                Text(
                    text = if (selectedItem == null) "Aperçu avec un code fictif. Même HTML, polices et dimensions que l’impression." else "Aperçu du premier ticket avec le moteur d’impression. Le QR contient son code.",
                    style = MaterialTheme.typography.bodySmall,
                    color = KawarTextSecondary
                )
                Text(text = tr("Styles de départ"), style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each preset is a name and design pair. A click replaces the whole design
                    // with that preset, including paper, grid, colors and toggles, but keeps the
                    // name draft.
                    for (item in TicketVisualDesign.presets) {
                        val presetName = item.first
                        val preset = item.second
                        KawarOutlinedButton(onClick = { designState.value = preset }) { Text(presetName) }
                    }
                }
                // The paper chips below set only the paper field of the design.
                Text(text = tr("Format d’impression"), color = KawarTextPrimary)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip per VoucherPaper entry, labelled with the enum constant's name. A
                    // chip is selected when it equals the design's paper.
                    for (paper in VoucherPaper.entries) {
                        val targetPaper = paper
                        FilterChip(
                            selected = designState.value.paper == targetPaper,
                            onClick = { designState.value = designState.value.copy(paper = targetPaper) },
                            label = { Text(targetPaper.name) }
                        )
                    }
                }
                // Grid choices are offered only for A4. Switching to another paper hides them but
                // leaves the grid value in the design unchanged.
                if (designState.value.paper == VoucherPaper.A4) {
                    Text(text = tr("Tickets par page A4"), color = KawarTextPrimary)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // "free" is a grid key outside GRIDS. Its chip is selected only when the
                        // design's grid equals that literal.
                        FilterChip(
                            selected = designState.value.grid == "free",
                            onClick = { designState.value = designState.value.copy(grid = "free") },
                            label = { Text(tr("Libre")) }
                        )
                        // One chip per GRIDS entry, keyed by its map key and labelled with the
                        // pair's two numbers. An entry with value (3, 5) shows "3 × 5" and has the
                        // test tag "ticket-grid-" plus its key.
                        for (item in TicketVisualDesign.GRIDS) {
                            val gridKey = item.key
                            val gridSize = item.value
                            FilterChip(
                                selected = designState.value.grid == gridKey,
                                onClick = { designState.value = designState.value.copy(grid = gridKey) },
                                label = { Text("${gridSize.first} × ${gridSize.second}") },
                                modifier = Modifier.testTag("ticket-grid-$gridKey")
                            )
                        }
                    }
                }
                // All four color fields go through ColorChoice, which passes raw strings back.
                // Whatever is typed therefore lands in the design without any check here.
                ColorChoice(
                    label = "Couleur principale",
                    value = designState.value.accent,
                    onChange = { designState.value = designState.value.copy(accent = it) }
                )
                ColorChoice(
                    label = "Fin du dégradé",
                    value = designState.value.secondary,
                    onChange = { designState.value = designState.value.copy(secondary = it) }
                )
                ColorChoice(
                    label = "Fond du ticket",
                    value = designState.value.background,
                    onChange = { designState.value = designState.value.copy(background = it) }
                )
                ColorChoice(
                    label = "Texte du ticket",
                    value = designState.value.ink,
                    onChange = { designState.value = designState.value.copy(ink = it) }
                )
                Text(text = "Arrondi : " + designState.value.radius + "px", color = KawarTextPrimary)
                // The slider spans 0 to 24 with 23 steps, which gives 25 stops, one per whole
                // pixel. roundToInt then stores a drag value such as 11.6 as 12.
                Slider(value = designState.value.radius.toFloat(), onValueChange = { designState.value = designState.value.copy(radius = it.roundToInt()) }, valueRange = 0f..24f, steps = 23)
                Text(text = tr("Mise en page"), style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // These buttons only set the gridWider flag to true or false. Neither one
                    // shows which value is current.
                    KawarOutlinedButton(onClick = { designState.value = designState.value.copy(gridWider = true) }) { Text(tr("Plus large")) }
                    KawarOutlinedButton(onClick = { designState.value = designState.value.copy(gridWider = false) }) { Text(tr("Plus étroit")) }
                }
                // The design stores the first value of each pair, such as "center". The second
                // value is the French label shown on the chip.
                DesignOptions(
                    label = "Alignement",
                    options = listOf("left" to "Gauche", "center" to "Centré", "right" to "Droite"),
                    value = designState.value.alignment,
                    onChange = { designState.value = designState.value.copy(alignment = it) }
                )
                // The body font and the code font offer the same three keys but are stored in
                // separate fields.
                DesignOptions(
                    label = "Police",
                    options = listOf("sans-serif" to "Sans sérif", "serif" to "Sérif", "monospace" to "Code"),
                    value = designState.value.font,
                    onChange = { designState.value = designState.value.copy(font = it) }
                )
                DesignOptions(
                    label = "Police du code",
                    options = listOf("sans-serif" to "Sans sérif", "serif" to "Sérif", "monospace" to "Code"),
                    value = designState.value.codeFont,
                    onChange = { designState.value = designState.value.copy(codeFont = it) }
                )
                // "none" is stored as a key like the others, not as an empty value.
                DesignOptions(
                    label = "Bordure",
                    options = listOf("solid" to "Pleine", "dashed" to "Tirets", "dotted" to "Points", "none" to "Aucune"),
                    value = designState.value.borderStyle,
                    onChange = { designState.value = designState.value.copy(borderStyle = it) }
                )
                // Each triple holds a label, the current value and the allowed range. The list is
                // rebuilt on every recomposition from the current design, so each label shows the
                // live value.
                val sliders = listOf(
                    Triple("Taille du code", designState.value.codeSize, 8..36),
                    Triple("Taille du texte", designState.value.textSize, 5..14),
                    Triple("Largeur A4 en mm", designState.value.widthMm, 28..100),
                    Triple("Marge intérieure en mm", designState.value.paddingMm, 0..6),
                    Triple("Taille du titre", designState.value.titleSize, 6..20),
                    Triple("Taille du QR en mm", designState.value.qrSizeMm, 10..25),
                )
                // No steps are given, so each slider moves continuously and the value is rounded.
                // On the 8 to 36 code size slider, a drag to 12.4 stores 12.
                for ((index, item) in sliders.withIndex()) {
                    val label = item.first
                    val value = item.second
                    val range = item.third
                    Text(text = "$label : $value")
                    Slider(
                        value = value.toFloat(),
                        onValueChange = {
                            // The index follows the order of the sliders list above
                            val size = it.roundToInt()
                            designState.value = when (index) {
                                // Indices 0 to 4 map to the first five triples, and every other
                                // index goes to qrSizeMm. A seventh triple added without its own
                                // branch would therefore overwrite qrSizeMm.
                                0 -> designState.value.copy(codeSize = size)
                                1 -> designState.value.copy(textSize = size)
                                2 -> designState.value.copy(widthMm = size)
                                3 -> designState.value.copy(paddingMm = size)
                                4 -> designState.value.copy(titleSize = size)
                                else -> designState.value.copy(qrSizeMm = size)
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
                    // The QR toggle is bound directly to showQr, outside the generic toggle list
                    // below.
                    Switch(checked = designState.value.showQr, onCheckedChange = { designState.value = designState.value.copy(showQr = it) })
                }
                // Nine label and value pairs. Each label is also the key passed to tr, so
                // rewording a label changes its translation lookup.
                val visibleFields = listOf(
                    "Dégradé" to designState.value.gradient,
                    "Mot de passe" to designState.value.showPassword,
                    "Prix" to designState.value.showPrice,
                    "Profil" to designState.value.showProfile,
                    "Validité" to designState.value.showValidity,
                    "Durée" to designState.value.showDuration,
                    "Données" to designState.value.showData,
                    "Point de vente" to designState.value.showPoint,
                    "Adresse du portail" to designState.value.showPortal,
                )
                // Indices 0 to 7 map by position to the fields in the when below, and any other
                // index goes to showPortal. The list and the branches must keep the same order.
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
                        Switch(
                            checked = checked,
                            onCheckedChange = {
                                designState.value = when (index) {
                                    0 -> designState.value.copy(gradient = it)
                                    1 -> designState.value.copy(showPassword = it)
                                    2 -> designState.value.copy(showPrice = it)
                                    3 -> designState.value.copy(showProfile = it)
                                    4 -> designState.value.copy(showValidity = it)
                                    5 -> designState.value.copy(showDuration = it)
                                    6 -> designState.value.copy(showData = it)
                                    7 -> designState.value.copy(showPoint = it)
                                    else -> designState.value.copy(showPortal = it)
                                }
                            },
                            modifier = Modifier
                        )
                    }
                }
                Text(text = tr("Finitions professionnelles"), style = MaterialTheme.typography.titleMedium)
                // Four finish toggles, matched by index in the same way: 0 cut marks, 1 serial, 2
                // price badge, and any other index the security pattern.
                val finishOptions = listOf(
                    "Repères de découpe" to designState.value.cutMarks,
                    "Numéro de série" to designState.value.showSerial,
                    "Prix en badge" to designState.value.priceBadge,
                    "Motif de sécurité" to designState.value.securityPattern,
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
                        // The test tags run from "ticket-pro-0" to "ticket-pro-3" in list order.
                        Switch(
                            checked = checked,
                            onCheckedChange = {
                                designState.value = when (index) {
                                    0 -> designState.value.copy(cutMarks = it)
                                    1 -> designState.value.copy(showSerial = it)
                                    2 -> designState.value.copy(priceBadge = it)
                                    else -> designState.value.copy(securityPattern = it)
                                }
                            },
                            modifier = Modifier.testTag("ticket-pro-$index")
                        )
                    }
                }
                Text(text = tr("Espacement des lettres du code") + " : " + designState.value.codeSpacing + "px", color = KawarTextPrimary)
                // The range 0 to 4 with 3 steps gives the five whole values 0, 1, 2, 3 and 4 px.
                Slider(value = designState.value.codeSpacing.toFloat(), onValueChange = { designState.value = designState.value.copy(codeSpacing = it.roundToInt()) }, valueRange = 0f..4f, steps = 3)
                // The watermark and support-line fields are single-line. The instructions, code
                // label and footer fields accept line breaks.
                KawarTextField(
                    value = designState.value.watermark,
                    onValueChange = { designState.value = designState.value.copy(watermark = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Filigrane discret") },
                    singleLine = true
                )
                KawarTextField(
                    value = designState.value.instructions,
                    onValueChange = { designState.value = designState.value.copy(instructions = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Instructions") },
                    placeholder = { Text("Instructions") }
                )
                KawarTextField(
                    value = designState.value.supportLine,
                    onValueChange = { designState.value = designState.value.copy(supportLine = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ligne commerciale et contact") },
                    singleLine = true
                )
                KawarTextField(
                    value = designState.value.codeLabel,
                    onValueChange = { designState.value = designState.value.copy(codeLabel = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Libellé du code") }
                )
                KawarTextField(
                    value = designState.value.footer,
                    onValueChange = { designState.value = designState.value.copy(footer = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pied du ticket") }
                )
            }
        }
    }
}

/**
 * Draws a label and a horizontally scrolling row of chips, one per key and label pair. A chip is
 * selected when value equals its key exactly, so a stored value that matches no key leaves every
 * chip unselected. A tap reports the key, not the label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DesignOptions(
    label: String,
    options: List<Pair<String, String>>,
    value: String,
    onChange: (String) -> Unit
) {
    // The label and row are emitted straight into the caller's layout without a wrapper. How they
    // stack depends on the parent, here the scrolling body column.
    Text(text = label, color = KawarTextPrimary)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for ((key, text) in options) {
            FilterChip(selected = value == key, onClick = { onChange(key) }, label = { Text(text) })
        }
    }
}

/**
 * Stacks a label, eight fixed swatches and a free text field for one color string. Swatch taps and
 * typing both report through onChange, while the caller owns the value.
 */
@Composable
private fun ColorChoice(label: String, value: String, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = KawarTextSecondary)
        // Quick-pick swatches; the field below accepts any color value
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The swatch whose hex matches value ignoring case gets a 3dp border, so "#0F62FE"
            // still marks "#0f62fe", and every other swatch gets 1dp. A typed value outside the
            // list marks none. parseColor runs only on these fixed literals, never on typed input.
            listOf("#4f46e5", "#0f62fe", "#7c3aed", "#ef4444", "#0f766e", "#f97316", "#111827", "#ffffff").forEach { color ->
                Box(
                    Modifier
                        .size(28.dp)
                        .background(Color(android.graphics.Color.parseColor(color)), CircleShape)
                        .border(if (color.equals(value, true)) 3.dp else 1.dp, KawarTextPrimary, CircleShape)
                        .clickable { onChange(color) }
                )
            }
        }
        // Every keystroke goes straight to onChange, so partial input such as "#0f6" is stored in
        // the design as typed.
        KawarTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth())
    }
}
