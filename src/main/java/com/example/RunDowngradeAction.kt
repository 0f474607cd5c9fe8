/*
 * Function object forwarding each invocation to the view model's runDowngrade.
 */
package com.example

import com.example.ui.KawarViewModel

class RunDowngradeAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.runDowngrade()
    }
}
