package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to repairProfile; the descriptor says java.util.Map because Kotlin Map erases to it.
 */
private class RepairProfileRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "repairProfile",
    "repairProfile(Ljava/util/Map;)V",
    0
), Function1<Map<String, String>, Unit> {
    /**
     * The map is passed by reference to the view model.
     */
    override fun invoke(profile: Map<String, String>) {
        (receiver as KawarViewModel).repairProfile(profile)
    }
}
