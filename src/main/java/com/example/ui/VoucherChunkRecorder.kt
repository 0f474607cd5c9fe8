/*
 * Records a chunk of vouchers as confirmed in the ledger under the owner and returns the ledger's
 * resulting count.
 */
package com.example.ui

import com.example.data.CommercialLedger
import com.example.mikhmon.VoucherTemplates
import kotlinx.coroutines.CoroutineScope

class VoucherChunkRecorder(
    private val ledger: CommercialLedger,
    private val chunk: List<VoucherTemplates.VoucherItem>,
    private val owner: String,
) {
    /**
     * An empty chunk makes first() throw NoSuchElementException.
     */
    suspend operator fun invoke(scope: CoroutineScope): Int =
        ledger.recordConfirmed(chunk, chunk.first().currency, owner)
}
