/*
 * Click action that stores its option id as the reset sheet value when invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class ResetSheetValueAction(
    private val id: String,
    private val valueState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        valueState.setResetSheetValue(id)
    }
}
