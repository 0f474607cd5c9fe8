/*
 * Requests payment for a plan, then on success clears selectedPlan, reloads payments and calls
 * onRefresh; any exception's message is put in result instead.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.CentralRepository
import org.json.JSONObject

internal suspend fun requestPaymentAndHistory(
    repository: CentralRepository,
    plan: JSONObject,
    onRefresh: () -> Unit,
    result: MutableState<String?>,
    selectedPlan: MutableState<JSONObject?>,
    payments: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>,
) {
    try {
        // A missing or blank invoiceId is passed as null rather than as a blank string.
        result.value = repository.requestPayment(plan.getString("id"), "WhatsApp", "", plan.optString("invoiceId").ifBlank { null })
        selectedPlan.value = null
        payments.value = repository.paymentHistory()
        onRefresh()
    } catch (e: Exception) {
        result.value = e.message
    } finally {
        busy.value = false
    }
}
