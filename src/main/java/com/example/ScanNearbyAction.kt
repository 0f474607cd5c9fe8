/*
 * Wraps the view model's nearby scan as a no-argument function object.
 */
package com.example

import com.example.ui.KawarViewModel

class ScanNearbyAction(private val viewModel: KawarViewModel) : () -> Unit {
    override fun invoke() = viewModel.scanNearby()
}
