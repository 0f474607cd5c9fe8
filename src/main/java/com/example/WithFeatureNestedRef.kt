package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target and descriptor as WithFeatureRef; kept separate for another reference site.
 */
private class WithFeatureNestedRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    2,
    viewModel,
    KawarViewModel::class.java,
    "withFeature",
    "withFeature(Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V",
    0
), Function2<String, () -> Unit, Unit> {
    /**
     * Action runs only if withFeature decides to invoke it.
     */
    override fun invoke(feature: String, action: () -> Unit) {
        (receiver as KawarViewModel).withFeature(feature, action)
    }
}
