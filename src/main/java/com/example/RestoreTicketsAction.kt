/*
 * Function object forwarding each invocation to the view model's restoreTickets.
 */
package com.example

import com.example.ui.KawarViewModel

class RestoreTicketsAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.restoreTickets()
    }
}
