/*
 * Wraps the view model's clearConnectionReport call as a no-argument function object.
 */
package com.example

import com.example.ui.KawarViewModel

class ClearConnectionReportAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearConnectionReport()
    }
}
