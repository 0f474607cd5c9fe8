package com.example.ui.components

import com.example.mikrotik.DiscoveredRouter

/**
 * Takes a discovered router, does nothing with it and always returns null.
 */
internal object NearbyRoutersPanelLambda : (DiscoveredRouter) -> Void? {
    override fun invoke(it: DiscoveredRouter): Void? = null
}
