package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity bound reference; name and descriptor must stay in step with clearReportReset.
 */
private class ClearReportResetRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "clearReportReset",
    "clearReportReset()V",
    0
), Function0<Unit> {
    /**
     * Delegates straight to the view model; nothing is cached in this wrapper.
     */
    override fun invoke() {
        (receiver as KawarViewModel).clearReportReset()
    }
}
