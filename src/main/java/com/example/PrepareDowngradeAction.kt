/*
 * Function object forwarding each invocation to the view model's prepareDowngrade.
 */
package com.example

import com.example.ui.KawarViewModel

class PrepareDowngradeAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.prepareDowngrade()
    }
}
