package com.example

import com.example.ui.KawarViewModel

/**
 * Bound reference to clearVpnShareCode on one view model.
 */
internal class ClearVpnShareCodeRef(private val receiver: KawarViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.clearVpnShareCode()
    }
}
