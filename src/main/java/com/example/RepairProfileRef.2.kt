/*
 * Binds repairProfile to one view model as a reflectable one-argument function reference.
 */
package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class RepairProfileRefB(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "repairProfile",
    "repairProfile(Ljava/util/Map;)V",
    0
), Function1<Map<String, String>, Any?> {
    /**
     * The inherited receiver is the view model given to the constructor, so the cast holds.
     */
    override fun invoke(profile: Map<String, String>) {
        (receiver as KawarViewModel).repairProfile(profile)
    }
}
