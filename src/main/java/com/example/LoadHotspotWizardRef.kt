package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference whose name and "()V" descriptor must match loadHotspotWizard.
 */
private class LoadHotspotWizardRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    KawarViewModel::class.java,
    "loadHotspotWizard",
    "loadHotspotWizard()V",
    0
), Function0<Unit> {
    /**
     * Delegates to loadHotspotWizard on the bound view model.
     */
    override fun invoke() {
        (receiver as KawarViewModel).loadHotspotWizard()
    }
}
