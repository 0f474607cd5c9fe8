package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference whose name and "()V" descriptor must match clearVpnDeploy.
 */
private class ClearVpnDeployRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "clearVpnDeploy",
    "clearVpnDeploy()V",
    0
), Function0<Unit> {
    /**
     * Delegates to clearVpnDeploy on the bound view model.
     */
    override fun invoke() {
        (receiver as KawarViewModel).clearVpnDeploy()
    }
}
