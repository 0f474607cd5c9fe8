/*
 * Adapts recordCashSales into a three-argument function value: voucher items, a name, then a
 * callback taking Result<Int>.
 */
package com.example

import com.example.mikhmon.VoucherTemplates
import com.example.ui.KawarViewModel
import kotlin.Result

/**
 * Reference to recordCashSales, bound to one view model.
 */
internal class RecordCashSalesRef(private val receiver: KawarViewModel) : Function3<List<VoucherTemplates.VoucherItem>, String, (Result<Int>) -> Unit, Unit> {
    override fun invoke(items: List<VoucherTemplates.VoucherItem>, name: String, onResult: (Result<Int>) -> Unit) {
        // The callback alone carries the outcome, because invoke itself returns Unit.
        receiver.recordCashSales(items, name, onResult)
    }
}
