/*
 * Publishes the engine scope's locally stored pending count into _pendingJobs.
 */
package com.example.ui

import com.example.mikrotik.RouterDataEngine

internal fun KawarViewModel.updatePendingCount(engine: RouterDataEngine) {
    _pendingJobs.value = localRouterStore.pendingCount(engine.scope)
}
