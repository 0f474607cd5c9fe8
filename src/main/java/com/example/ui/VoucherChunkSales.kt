/*
 * Reads the ledger's sale records for the chunk's currency.
 */
package com.example.ui

import com.example.data.CommercialLedger
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.VoucherTemplates
import kotlinx.coroutines.CoroutineScope

class VoucherChunkSales(
    private val ledger: CommercialLedger,
    private val chunk: List<VoucherTemplates.VoucherItem>,
) {
    /**
     * Currency comes from the first voucher only, so an empty chunk throws.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<MikhmonScripts.SaleRecord> =
        ledger.sales(chunk.first().currency)
}
