/*
 * Runs a report sync in stages: a recent sync whose failure is ignored, then a progressive report
 * sync that pushes sales, status text and discovered points into view-model state. Every state
 * write is guarded by activeApi === api, so a sync started for a connection that has since been
 * replaced cannot overwrite newer state. Any failure other than cancellation ends in an
 * incomplete-sync status.
 */
package com.example.ui

import com.example.mikrotik.RouterDataEngine
import com.example.mikrotik.RouterOsApi
import java.util.concurrent.CancellationException

internal suspend fun KawarViewModel.runSyncReports(engine: RouterDataEngine, api: RouterOsApi) {
    try {
        try {
            engine.syncRecent()
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // swallowed here.
            if (e is CancellationException) throw e
            // A failed recent sync does not stop the report sync below.
        }
        if (activeApi === api) _salesReports.value = engine.sales()
        if (activeApi === api) _reportStatus.value = "Synchronisation progressive ; les montants peuvent être incomplets."
        // The first lambda is checked to keep going: syncing stops once the api is replaced or a
        // generation is running (_generationProgress not null).
        engine.syncReports({ activeApi === api && _generationProgress.value == null }) { message ->
            if (activeApi === api) {
                _reportStatus.value = message
                _salesReports.value = engine.sales()
                mergeDiscoveredPoints(engine)
            }
        }
        if (activeApi === api) {
            _salesReports.value = engine.sales()
            mergeDiscoveredPoints(engine)
            // Stock totals are only refreshed once the `sync.complete` marker
            // exists in the local store.
            val completeState = localRouterStore.get(engine.scope, "sync", "complete")
            if (completeState != null) _stockByPoint.value = engine.stock()
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (activeApi === api) {
            // A null message becomes an empty status.
            _networkStatus.value = e.message.orEmpty()
            _salesReports.value = engine.sales()
            _reportStatus.value = "Synchronisation incomplète. Archives déjà importées conservées. Actualisez pour reprendre."
        }
    }
}
