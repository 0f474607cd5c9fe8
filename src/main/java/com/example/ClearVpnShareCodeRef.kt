package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference; the descriptor "()V" must match clearVpnShareCode.
 */
private class ClearVpnShareCodeRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "clearVpnShareCode",
    "clearVpnShareCode()V",
    0
), Function0<Unit> {
    /**
     * Delegates to clearVpnShareCode on the bound view model.
     */
    override fun invoke() {
        (receiver as KawarViewModel).clearVpnShareCode()
    }
}
