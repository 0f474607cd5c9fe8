/*
 * Syncs recent reports through the engine, then publishes sales and merges discovered points only
 * if the same API is still active; failures set a status message without clearing earlier results.
 */
package com.example.ui

import com.example.mikrotik.RouterDataEngine
import com.example.mikrotik.RouterOsApi
import java.util.concurrent.CancellationException

internal suspend fun KawarViewModel.syncRecentReports(
    engine: RouterDataEngine,
    forceDetail: Boolean,
    api: RouterOsApi
) {
    try {
        engine.syncRecent(forceDetail)
        if (activeApi === api) {
            _salesReports.value = engine.sales()
            mergeDiscoveredPoints(engine)
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of showing an error
        // status.
        if (error is CancellationException) throw error
        if (activeApi === api) _reportStatus.value = "Recettes récentes indisponibles. Dernières archives conservées. ${error.message.orEmpty().take(120)}"
    }
}
