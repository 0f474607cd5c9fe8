package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to withFeature taking a feature name and a no-argument action, hence Function0 in the
 * descriptor.
 */
private class WithFeatureRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    2,
    viewModel,
    KawarViewModel::class.java,
    "withFeature",
    "withFeature(Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V",
    0
), Function2<String, () -> Unit, Unit> {
    /**
     * Whether action runs is decided inside withFeature, not by this wrapper.
     */
    override fun invoke(feature: String, action: () -> Unit) {
        (receiver as KawarViewModel).withFeature(feature, action)
    }
}
