/*
 * Wraps the family-protection preview as a one-argument function that passes the enabled IDs
 * string through unchanged.
 */
package com.example

import com.example.ui.KawarViewModel

class PreviewFamilyProtectionAction(private val viewModel: KawarViewModel) : (String) -> Unit {
    override fun invoke(enabledIds: String) = viewModel.previewFamilyProtection(enabledIds)
}
