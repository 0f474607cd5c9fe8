/*
 * Function object passing its integer protocol argument unchanged to the view model's deployVpn.
 */
package com.example

import com.example.ui.KawarViewModel

class DeployVpnAction(private val viewModel: KawarViewModel) : (Int) -> Unit {
    override fun invoke(protocol: Int) {
        viewModel.deployVpn(protocol)
    }
}
