package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference; the descriptor "()V" must match refreshRouterData taking no arguments.
 */
private class RefreshRouterDataRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "refreshRouterData",
    "refreshRouterData()V",
    0
), Function0<Unit> {
    /**
     * Each call triggers a refresh on the bound view model instance.
     */
    override fun invoke() {
        (receiver as KawarViewModel).refreshRouterData()
    }
}
