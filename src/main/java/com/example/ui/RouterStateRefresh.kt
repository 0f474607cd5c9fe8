package com.example.ui

import com.example.data.CommercialLedger
import com.example.data.local.RouterSession
import com.example.mikrotik.RouterDataEngine

/**
 * Refreshes the router's resource, clock, pending-job and financial
 * state from the engine's cached data. Failures are swallowed.
 */
internal class RouterStateRefresh(
    private val model: KawarViewModel,
    private val engine: RouterDataEngine,
    private val session: RouterSession,
) {

    suspend fun run() {
        runCatching {
            // An empty result or an empty first row leaves an empty map here, never null.
            model._routerResources.value = engine.cached("/system/resource/print")?.firstOrNull().orEmpty()
            model._routerClock.value = engine.cached("/system/clock/print")?.firstOrNull().orEmpty()
            model._pendingJobs.value = model.localRouterStore.pendingCount(engine.scope)

            // The financial view is refreshed only if its router is
            // still the selected one.
            if (model.dataEngine === engine) {
                // The selected engine is compared again before each financial write, so a router
                // switched during the sales read does not get the other router's figures.
                model._salesReports.value = engine.sales()
            }

            if (model.dataEngine === engine) {
                model._cashReports.value =
                    CommercialLedger(model.localRouterStore, engine.scope).sales(session.currency)
            }
        }
    }
}
