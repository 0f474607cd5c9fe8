package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference; descriptor and name must match runHealthCheck.
 */
private class RunHealthCheckRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "runHealthCheck",
    "runHealthCheck()V",
    0
), Function0<Unit> {
    /**
     * Each call starts runHealthCheck on the bound view model.
     */
    override fun invoke() {
        (receiver as KawarViewModel).runHealthCheck()
    }
}
