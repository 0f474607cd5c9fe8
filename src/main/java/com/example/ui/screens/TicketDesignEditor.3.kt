/*
 * Holds the save flow and the state helpers for a ticket template editor. Each design helper reads
 * the current TicketVisualDesign from its MutableState, copies it with one or two properties
 * changed and writes the copy back through setDesign. A save goes from onSaveClick to
 * saveTemplate, which raises the saving flag, clears the error and passes a VoucherTemplate to
 * onSave. The callback from onSave lowers the flag, then either runs onDone or stores an error
 * message.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.data.NetworkSafety
import com.example.data.VoucherTemplate
import com.example.templates.TemplateArchive
import com.example.templates.TicketVisualDesign
import com.example.templates.VoucherPaper
import com.example.ui.i18n.tr
import java.util.UUID
import kotlin.text.take
import kotlin.text.trim

/**
 * The saving flag stays true until onSave invokes the callback. With a null template the id is
 * "tpl_" plus a random UUID. An unprotected existing name is reused, so the save replaces that
 * template.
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
    // The flag is raised and the old error cleared before onSave runs, so a message from an
    // earlier failed attempt does not show during the new one.
    setSaving(saving, true)
    setError(error, "")
    // Protected templates are never overwritten; a new id is generated instead
    val templateId = template?.name
        ?.takeIf { !TemplateArchive.isProtected(it) }
        ?: "tpl_${UUID.randomUUID()}"
    onSave(
        VoucherTemplate(
            name = templateId,
            title = getTitle(title).trim(),
            html = getDesign(design).html(),
        ),
    ) { result ->
        setSaving(saving, false)
        // A Result holds either a value or an exception, so only one of these two lines acts on
        // any call.
        result.onSuccess { onDone() }
        // NetworkSafety.message turns the exception into display text and is given a French
        // fallback string.
        result.exceptionOrNull()?.let { setError(error, NetworkSafety.message(it, "Enregistrement impossible.")) }
    }
}

private fun onBackClick(onBack: () -> Unit) {
    onBack()
}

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

@Composable
private fun RowScope.SaveButtonText(saving: MutableState<Boolean>) {
    // The label follows the saving flag, so it changes as soon as saveTemplate sets or clears that
    // flag.
    Text(tr(if (isSaving(saving)) "Enregistrement…" else "Enregistrer"))
}

private fun limitTitle(title: MutableState<String>, value: String) {
    // Longer input is cut to its first 120 characters, so a 150-character paste keeps 120; shorter
    // input is unchanged.
    setTitle(title, value.take(120))
}

private fun isSavingState(state: MutableState<Boolean>): Boolean = state.value

private fun setSavingValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clearSaving(state: MutableState<Boolean>) {
    setSavingValue(state, false)
}

private fun markSaving(state: MutableState<Boolean>) {
    setSavingValue(state, true)
}

private fun applyDesign(design: TicketVisualDesign, state: MutableState<TicketVisualDesign>) {
    setDesign(state, design)
}

@Composable
private fun RowScope.OutlinedLabel(value: String) {
    Text(value)
}

// Only A4 keeps its grid; any other paper falls back to free placement
private fun applyPaper(selected: VoucherPaper, design: MutableState<TicketVisualDesign>) {
    // The grid is read from the design before the copy. Leaving A4 sets it to "free", so switching
    // back to A4 later keeps "free" rather than the earlier grid.
    setDesign(design, getDesign(design).copy(paper = selected, grid = if (selected == VoucherPaper.A4) getDesign(design).grid else "free"))
}

@Composable
private fun PaperLabel(paper: VoucherPaper) {
    Text(paper.label)
}

private fun clearGrid(design: MutableState<TicketVisualDesign>) {
    setDesign(design, getDesign(design).copy(grid = "free"))
}

private fun applyGrid(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(grid = value))
}

@Composable
private fun PairProduct(value: Pair<Int, Int>) {
    // Shows the product of the pair, so (3, 8) displays "24".
    Text("${value.first * value.second}")
}

private fun applyFirstText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(title = value))
}

private fun applySecondText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(subtitle = value))
}

private fun applyThirdText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(footer = value))
}

private fun applyFourthText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(note = value))
}

private fun applyFloat(design: MutableState<TicketVisualDesign>, value: Float) {
    // toInt truncates toward zero, so a slider value of 2.9 gives 2 columns.
    setDesign(design, getDesign(design).copy(columns = value.toInt()))
}

private fun applyWifiCode(design: MutableState<TicketVisualDesign>) {
    // This preset and applyUserRole each set the border flag and the role label together, so the
    // two values always change as a pair.
    setDesign(design, getDesign(design).copy(showBorder = false, roleLabel = "Code Wi-Fi"))
}

private fun applyUserRole(design: MutableState<TicketVisualDesign>) {
    setDesign(design, getDesign(design).copy(showBorder = true, roleLabel = "Utilisateur"))
}

private fun applyFifthText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(brand = value))
}

private fun applySixthText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(extra = value))
}

private fun applySeventhText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(caption = value))
}

private fun applyEighthText(design: MutableState<TicketVisualDesign>, value: String) {
    setDesign(design, getDesign(design).copy(label = value))
}

// The slider index selects which layout value is edited
private fun applyIndexed(index: Int, design: MutableState<TicketVisualDesign>, value: Float) {
    val current = getDesign(design)
    // Indexes 0 to 4 map to the named fields. Any other index, such as 5 or -1, edits radius. A
    // value of 12.7 is stored as 12.
    val updated = when (index) {
        0 -> current.copy(marginLeft = value.toInt())
        1 -> current.copy(marginTop = value.toInt())
        2 -> current.copy(padding = value.toInt())
        3 -> current.copy(spacing = value.toInt())
        4 -> current.copy(border = value.toInt())
        else -> current.copy(radius = value.toInt())
    }
    setDesign(design, updated)
}

private fun applyBoolean(design: MutableState<TicketVisualDesign>, value: Boolean) {
    setDesign(design, getDesign(design).copy(highlight = value))
}
