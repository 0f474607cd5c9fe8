package com.example

import com.example.data.VoucherTemplateVersion
import com.example.ui.KawarViewModel
import kotlin.Result
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to loadTemplateVersions; the signature string names a String and a Function1
 * callback, so arity is 2.
 */
private class LoadTemplateVersionsRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    2,
    viewModel,
    KawarViewModel::class.java,
    "loadTemplateVersions",
    "loadTemplateVersions(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
    0
), Function2<String, (Result<List<VoucherTemplateVersion>>) -> Unit, Unit> {
    /**
     * The callback receives a Result wrapping the version list, so failures arrive through it, not
     * as thrown exceptions.
     */
    override fun invoke(name: String, onResult: (Result<List<VoucherTemplateVersion>>) -> Unit) {
        (receiver as KawarViewModel).loadTemplateVersions(name, onResult)
    }
}
