package com.example

import com.example.data.VoucherTemplate
import com.example.ui.KawarViewModel
import kotlin.Result
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to KawarViewModel.saveTemplate; arity 2 and the JVM signature string must match
 * the target method's parameters exactly.
 */
private class SaveTemplateRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    2,
    viewModel,
    KawarViewModel::class.java,
    "saveTemplate",
    "saveTemplate(Lcom/example/data/VoucherTemplate;Lkotlin/jvm/functions/Function1;)V",
    0
), Function2<VoucherTemplate, (Result<VoucherTemplate>) -> Unit, Unit> {
    /**
     * Casts receiver back to the view model bound in the constructor, then forwards template and
     * callback.
     */
    override fun invoke(template: VoucherTemplate, onResult: (Result<VoucherTemplate>) -> Unit) {
        (receiver as KawarViewModel).saveTemplate(template, onResult)
    }
}
