/*
 * Adapts loadTemplateVersions into a two-argument function value whose results arrive only through
 * the callback, since invoke returns Unit.
 */
package com.example

import com.example.data.VoucherTemplateVersion
import com.example.ui.KawarViewModel
import kotlin.Result

/**
 * Reference to loadTemplateVersions, bound to one view model.
 */
internal class LoadTemplateVersionsRef(private val receiver: KawarViewModel) : Function2<String, (Result<List<VoucherTemplateVersion>>) -> Unit, Unit> {
    override fun invoke(name: String, onResult: (Result<List<VoucherTemplateVersion>>) -> Unit) {
        // Nothing is caught or converted here; onResult receives whatever the view model reports.
        receiver.loadTemplateVersions(name, onResult)
    }
}
