/*
 * Requests an invoice for the plan, clears orderPlan, hands the returned payment to
 * contactWhatsApp, then calls onRefresh; any exception's message is put in result instead.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import org.json.JSONObject

internal suspend fun sendInvoiceViaWhatsApp(
    repository: CentralRepository,
    plan: JSONObject,
    onRefresh: () -> Unit,
    orderPlan: MutableState<JSONObject?>,
    invoice: JSONObject,
    snapshot: CentralSnapshot,
    context: Context,
    result: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // If this call throws, orderPlan stays set and contactWhatsApp is not reached.
        val payment = repository.requestInvoice(plan.getString("id"))
        orderPlan.value = null
        contactWhatsApp(invoice, snapshot, context, result, payment)
        onRefresh()
    } catch (e: Exception) {
        result.value = e.message
    } finally {
        // busy is reset on success and on failure alike.
        busy.value = false
    }
}
