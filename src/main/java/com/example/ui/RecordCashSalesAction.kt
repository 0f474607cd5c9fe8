/*
 * Records cash sales of voucher items on the selected router, refreshes the view model's cash
 * reports, then passes the recorded count to onResult. Authorization comes from the central
 * repository when it is enabled, otherwise from the local user role; the owner and engine are
 * rechecked after recording, so results from a switched router are dropped.
 */
package com.example.ui

import com.example.data.CentralRepository
import com.example.data.CommercialLedger
import com.example.data.local.RouterSession
import com.example.mikhmon.VoucherTemplates
import com.example.mikrotik.RouterDataEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecordCashSalesAction(
    private val session: RouterSession?,
    private val engine: RouterDataEngine?,
    private val model: KawarViewModel,
    private val owner: String,
    private val onResult: (Result<Int>) -> Unit,
    private val items: List<VoucherTemplates.VoucherItem>,
    private val unitPrice: String
) {
    suspend fun run() {
        try {
            check(session != null && engine != null) { "Sélectionnez un routeur." }
            if (CentralRepository.enabled) {
                model.central.quickAuthorize("reports", session.name)
            } else {
            // A null current user gives a null role, which is not in the set, so the check fails.
            check(model._currentUser.value?.role in setOf("admin", "super", "operator")) {
                "Vente non autorisée."
            }
            }
            check(owner == model.pointOwner() && model.dataEngine === engine) { "La session a changé." }
            val ledger = CommercialLedger(model.localRouterStore, engine.scope)
            val recorded = withContext(Dispatchers.IO, recordCashSalesAddedLambda(ledger, items, unitPrice, session, owner))
            // Drop the outcome if the active router changed while recording.
            if (owner != model.pointOwner() || model.dataEngine !== engine) return
            model._cashReports.value = withContext(Dispatchers.IO, recordCashSalesSalesLambda(ledger, session))
            onResult(Result.success(recorded))
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of reporting it as a sale
            // failure.
            if (error is CancellationException) throw error
            // Failures after a router switch are dropped without a callback.
            if (owner == model.pointOwner() && model.dataEngine === engine) onResult(Result.failure(error))
        }
    }
}
