/*
 * Function object that forwards each invocation to the view model's clearVpnDeploy.
 */
package com.example

import com.example.ui.KawarViewModel

class ClearVpnDeployAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearVpnDeploy()
    }
}
