package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target and descriptor as RefreshRouterDataRef, kept as its own class for a separate
 * reference site.
 */
private class RefreshRouterDataSecondRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "refreshRouterData",
    "refreshRouterData()V",
    0
), Function0<Unit> {
    /**
     * Forwards to refreshRouterData on whichever view model was bound at construction.
     */
    override fun invoke() {
        (receiver as KawarViewModel).refreshRouterData()
    }
}
