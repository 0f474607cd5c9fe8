package com.example

import com.example.ui.KawarViewModel

/**
 * Reference to saveTicketHotspotName, bound to one view model.
 */
internal class SaveTicketHotspotNameRef(private val receiver: KawarViewModel) : Function1<String, Unit> {
    /**
     * Forwards the name to the bound view model without checking or trimming it here.
     */
    override fun invoke(name: String) {
        receiver.saveTicketHotspotName(name)
    }
}
