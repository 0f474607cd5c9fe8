/*
 * Starts the router data fetch for the hotspot wizard, passing true.
 */
package com.example.ui

internal suspend fun KawarViewModel.runHotspotWizardFetch() {
    fetchRouterData(true)
}
