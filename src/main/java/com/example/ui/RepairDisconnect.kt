/*
 * Disconnects the router for the repair flow by delegating to disconnectRouter.
 */
package com.example.ui

internal fun KawarViewModel.repairDisconnect() {
    disconnectRouter()
}
