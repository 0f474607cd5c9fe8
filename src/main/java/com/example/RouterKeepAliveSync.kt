/*
 * Starts or stops the router keep-alive service so that it runs only while logged in with a Live
 * connection.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.State
import com.example.data.local.RouterSession
import com.example.service.RouterKeepAliveService
import com.example.ui.ConnectionState

fun syncRouterKeepAlive(
    context: Context,
    isLoggedIn: State<Boolean>,
    connectionState: State<ConnectionState>,
    activeSession: State<RouterSession?>
) {
    if (isLoggedIn.value && connectionState.value is ConnectionState.Live) {
        // With no active session, the service is still started, with an empty name.
        RouterKeepAliveService.start(context, activeSession.value?.name ?: "")
    } else {
        RouterKeepAliveService.stop(context)
    }
}
