/*
 * Wraps the view model's welcome dismissal as a no-argument function object for callers.
 */
package com.example

import com.example.ui.KawarViewModel

class DismissWelcomeAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissWelcome()
}
