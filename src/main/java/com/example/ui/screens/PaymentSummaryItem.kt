/*
 * Shows one past payment as three text lines: plan with amount, invoice id, and status.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class PaymentSummaryItem(
    private val items: List<*>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val o = items.get(index) as JSONObject
        val plan = o.optString("planName")
        val amount = o.optLong("amountCfa")
        // A payment without an invoiceId shows "Paiement historique" in its place.
        val inv = o.optString("invoiceId", "Paiement historique")
        val status = o.optString("status")
        // "rejected" appends the note; anything besides "approved" or "rejected" reads as awaiting
        // verification.
        val statusLabel = if (status == "approved") "Paiement validé" else if (status == "rejected") "Refusé : ${o.optString("note")}" else "En attente de vérification"
        Text("$plan • $amount F CFA\nFacture : $inv\n$statusLabel")
    }
}
