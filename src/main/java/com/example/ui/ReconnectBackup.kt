package com.example.ui

import com.example.data.local.RouterSession

/**
 * Reconnects to a router session.
 */
internal class ReconnectBackup(
    private val model: KawarViewModel,
    private val back: RouterSession,
) {

    /** Connect to [back]. */
    suspend fun run() {
        // Runs the full connection path again for this session.
        model.connectToRouter(back)
    }
}
