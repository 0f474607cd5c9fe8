package com.example

import com.example.ui.KawarViewModel

/**
 * Forwards the RouterOS major unchanged to deployVpn.
 */
internal class DeployVpnRef(private val receiver: KawarViewModel) : Function1<Int, Unit> {
    override fun invoke(id: Int) {
        receiver.deployVpn(id)
    }
}
