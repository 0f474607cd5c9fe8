/*
 * Hides the router commands whenever the session can no longer run them.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ui.ConnectionState

fun updateRouterCommandsVisibility(
    isLoggedIn: State<Boolean>,
    connectionState: State<ConnectionState>,
    showRouterCommands: MutableState<Boolean>
) {
    // This only ever hides the commands: when logged in and Live, the flag is left as it was.
    if (!isLoggedIn.value || connectionState.value !is ConnectionState.Live) {
        showRouterCommands.value = false
    }
}
