package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor uses I, a primitive int, so the Int is unboxed when forwarded.
 */
private class DeployVpnRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "deployVpn",
    "deployVpn(I)V",
    0
), Function1<Int, Unit> {
    /**
     * Forwards the id unchanged to deployVpn.
     */
    override fun invoke(id: Int) {
        (receiver as KawarViewModel).deployVpn(id)
    }
}
