package com.example

import com.example.ui.KawarViewModel

/**
 * Bound reference to clearVpnDeploy on one view model.
 */
internal class ClearVpnDeployRef(private val receiver: KawarViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.clearVpnDeploy()
    }
}
