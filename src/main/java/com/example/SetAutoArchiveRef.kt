package com.example

import com.example.ui.KawarViewModel

/**
 * Bound reference to setAutoArchive, taking the switch state.
 */
internal class SetAutoArchiveRef(private val receiver: KawarViewModel) : Function1<Boolean, Unit> {
    /**
     * Passes the flag unchanged to setAutoArchive.
     */
    override fun invoke(enabled: Boolean) {
        receiver.setAutoArchive(enabled)
    }
}
