package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One String parameter, so arity 1 and descriptor "(Ljava/lang/String;)V".
 */
private class LoadVpnSharesRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "loadVpnShares",
    "loadVpnShares(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    /**
     * Passes the name straight to loadVpnShares.
     */
    override fun invoke(name: String) {
        (receiver as KawarViewModel).loadVpnShares(name)
    }
}
