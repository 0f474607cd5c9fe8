package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument bound reference; the descriptor ends in V because saveTicketHotspotName returns
 * nothing.
 */
private class SaveTicketHotspotNameRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "saveTicketHotspotName",
    "saveTicketHotspotName(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    /**
     * Forwards the name to the bound view model without checking or trimming it here.
     */
    override fun invoke(name: String) {
        (receiver as KawarViewModel).saveTicketHotspotName(name)
    }
}
