/*
 * Asks the repository for the add-on, then hands its returned value to contactWhatsApp along with
 * the invoice, snapshot and context, and refreshes afterwards.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import org.json.JSONObject

internal class AccountServicesAddonRequest(
    private val repository: CentralRepository,
    private val addon: Int,
    private val onRefresh: () -> Unit,
    private val invoice: JSONObject,
    private val snapshot: CentralSnapshot,
    private val context: Context,
    private val result: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            contactWhatsApp(invoice, snapshot, context, result, repository.requestAddon(addon))
            onRefresh()
        } catch (e: Exception) {
            // Any exception from the request, the contact step or the refresh ends up here, and
            // only its message is kept for display.
            result.value = e.message
        } finally {
            // Runs on success and on failure alike, so the busy flag is always released.
            busy.value = false
        }
    }
}
