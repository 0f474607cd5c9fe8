/*
 * Wraps the view model's family-protection apply call as a no-argument function object.
 */
package com.example

import com.example.ui.KawarViewModel

class ApplyFamilyProtectionAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() = viewModel.applyFamilyProtection()
}
