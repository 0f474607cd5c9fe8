package com.example.ui

import com.example.data.CommercialLedger
import com.example.data.local.RouterSession
import com.example.mikhmon.MikhmonScripts
import kotlinx.coroutines.CoroutineScope

/** Lee las ventas registradas en la moneda de la sesión. */
internal fun recordCashSalesSalesLambda(
    ledger: CommercialLedger,
    session: RouterSession
): suspend CoroutineScope.() -> List<MikhmonScripts.SaleRecord> = {
    ledger.sales(session.currency)
}
