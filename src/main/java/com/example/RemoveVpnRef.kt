package com.example

import com.example.ui.KawarViewModel

/**
 * Bound reference to removeVpn on one view model.
 */
internal class RemoveVpnRef(private val receiver: KawarViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.removeVpn()
    }
}
