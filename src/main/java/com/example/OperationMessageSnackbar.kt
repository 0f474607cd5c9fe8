package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.example.ui.KawarViewModel

suspend fun showOperationMessage(
    operationMessage: State<String?>,
    snackbarHostState: SnackbarHostState,
    translate: (String) -> String,
    viewModel: KawarViewModel
) {
    // Null means nothing to show, so the snackbar and the clear are both skipped.
    val msg = operationMessage.value ?: return
    val localized = translate(msg)
    // Suspends until the snackbar is dismissed, so the message is cleared only after the user has
    // seen it; a newer message set meanwhile stays for its own snackbar.
    snackbarHostState.showSnackbar(localized)
    viewModel.clearOperationMessage(msg)
}
