/*
 * Disconnects the router for the downgrade flow by delegating to disconnectRouter.
 */
package com.example.ui

internal fun KawarViewModel.downgradeDisconnect() {
    disconnectRouter()
}
