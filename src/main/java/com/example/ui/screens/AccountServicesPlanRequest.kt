/*
 * Creates an invoice for the chosen plan, then passes the created value to contactWhatsApp along
 * with the invoice, snapshot and context, and refreshes. Any exception's message goes into result,
 * and busy is cleared at the end.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import org.json.JSONObject

internal class AccountServicesPlanRequest(
    private val repository: CentralRepository,
    private val plan: JSONObject,
    private val months: Int,
    private val routers: Int,
    private val onRefresh: () -> Unit,
    private val invoice: JSONObject,
    private val snapshot: CentralSnapshot,
    private val context: Context,
    private val result: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // Throws if the plan JSON has no "id" key, and that error is caught below like a
            // repository failure.
            val created = repository.requestInvoice(plan.getString("id"), months, routers)
            contactWhatsApp(invoice, snapshot, context, result, created)
            onRefresh()
        } catch (e: Exception) {
            result.value = e.message
        } finally {
            busy.value = false
        }
    }
}
