/*
 * Wraps the view model's family-protection restore call as a no-argument function object.
 */
package com.example

import com.example.ui.KawarViewModel

class RestoreFamilyProtectionAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() = viewModel.restoreFamilyProtection()
}
