/*
 * Runs a sales report export while driving three Compose states. busyState is raised for the
 * duration and always lowered in finally. messageState is cleared at the start and receives the
 * error text on failure. journalState picks the note sent with the rows, and
 * SalesReportExport.export does the writing, using the session's hotspot name.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.local.RouterSession
import com.example.mikhmon.MikhmonScripts
import com.example.util.SalesReportExport

internal suspend fun exportReport(
    context: Context,
    rows: List<MikhmonScripts.SaleRecord>,
    currency: String,
    title: String,
    activeSession: RouterSession?,
    format: String,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    journalState: MutableState<Boolean>,
) {
    busyState.value = true
    // Clearing first means an error from a previous attempt does not stay on screen after a
    // successful export.
    messageState.value = ""
    try {
        // With no active session, or a null hotspotname, the hotspot passed on is an empty string.
        val hotspot = activeSession?.hotspotname ?: ""
        // The note tells what the figures are based on: the phone's journal or the router's activations
        val note = if (journalState.value)
            "Journal du téléphone : tickets créés et confirmés, pas une preuve d’encaissement."
        else
            "Tickets activés sur le MikroTik (première connexion)."
        SalesReportExport.export(context, rows, currency, title, hotspot, note, format)
    } catch (e: Exception) {
        // Any Exception thrown by the export becomes a visible message, and a null e.message shows
        // up as the text null.
        messageState.value = "Export impossible : ${e.message}"
    } finally {
        busyState.value = false
    }
}
