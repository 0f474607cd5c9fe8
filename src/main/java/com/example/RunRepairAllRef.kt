package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference to runRepairAll, matching its "()V" descriptor.
 */
private class RunRepairAllRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "runRepairAll",
    "runRepairAll()V",
    0
), Function0<Unit> {
    /**
     * Delegates to runRepairAll on the bound view model.
     */
    override fun invoke() {
        (receiver as KawarViewModel).runRepairAll()
    }
}
