package com.example

import com.example.ui.KawarNavDestination
import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to navigateTo; the descriptor names com/example/ui/KawarNavDestination, so renaming
 * that type needs this updated.
 */
private class NavigateToRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "navigateTo",
    "navigateTo(Lcom/example/ui/KawarNavDestination;)V",
    0
), Function1<KawarNavDestination, Unit> {
    /**
     * Forwards the destination to the bound view model.
     */
    override fun invoke(destination: KawarNavDestination) {
        (receiver as KawarViewModel).navigateTo(destination)
    }
}
