package com.example

import com.example.ui.KawarViewModel

/**
 * Passes the router's name straight to loadVpnShares.
 */
internal class LoadVpnSharesRef(private val receiver: KawarViewModel) : Function1<String, Unit> {
    override fun invoke(name: String) {
        receiver.loadVpnShares(name)
    }
}
