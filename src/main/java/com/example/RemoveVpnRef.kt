package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference to removeVpn, which takes no arguments.
 */
private class RemoveVpnRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "removeVpn",
    "removeVpn()V",
    0
), Function0<Unit> {
    /**
     * Forwards the call to removeVpn on the bound instance.
     */
    override fun invoke() {
        (receiver as KawarViewModel).removeVpn()
    }
}
