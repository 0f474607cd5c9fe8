package com.example.ui

import com.example.data.CommercialLedger
import com.example.data.local.RouterSession
import com.example.mikhmon.VoucherTemplates
import kotlinx.coroutines.CoroutineScope

/** Registra una venta en efectivo y devuelve cuántas entradas se añadieron. */
internal fun recordCashSalesAddedLambda(
    ledger: CommercialLedger,
    items: List<VoucherTemplates.VoucherItem>,
    unitPrice: String,
    session: RouterSession,
    owner: String
): suspend CoroutineScope.() -> Int = {
    ledger.record(items, unitPrice, session.currency, owner)
}
