/*
 * Click callback that, when invoked, writes the fixed period value it was built with into
 * periodState.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class PeriodSelectAction(
    private val value: String,
    private val periodState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        periodState.value = value
    }
}
