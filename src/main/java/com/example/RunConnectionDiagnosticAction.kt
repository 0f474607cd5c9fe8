/*
 * Wraps the view model's connection diagnostic as a no-argument function object.
 */
package com.example

import com.example.ui.KawarViewModel

class RunConnectionDiagnosticAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() = viewModel.runConnectionDiagnostic()
}
