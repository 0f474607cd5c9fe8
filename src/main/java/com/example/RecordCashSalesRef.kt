package com.example

import com.example.mikhmon.VoucherTemplates
import com.example.ui.KawarViewModel
import kotlin.Result
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Three-argument reference to recordCashSales; the signature lists List, String and Function1,
 * matching arity 3.
 */
private class RecordCashSalesRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    3,
    viewModel,
    KawarViewModel::class.java,
    "recordCashSales",
    "recordCashSales(Ljava/util/List;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
    0
), Function3<List<VoucherTemplates.VoucherItem>, String, (Result<Int>) -> Unit, Unit> {
    /**
     * Items, name and callback pass through unchanged; the callback's Result carries an Int from
     * the view model.
     */
    override fun invoke(items: List<VoucherTemplates.VoucherItem>, name: String, onResult: (Result<Int>) -> Unit) {
        (receiver as KawarViewModel).recordCashSales(items, name, onResult)
    }
}
