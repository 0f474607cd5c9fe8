/*
 * Function object whose every invocation forwards directly to the view model's
 * clearConnectionReport.
 */
package com.example

import com.example.ui.KawarViewModel

class ClearConnectionReportNestedAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearConnectionReport()
    }
}
