/*
 * Wraps the view model as a callback taking a DiscoveredRouter; invoke passes that router
 * unchanged to connectKnownNearby.
 */
package com.example

import com.example.mikrotik.DiscoveredRouter
import com.example.ui.KawarViewModel

internal class ConnectKnownNearbyRef(private val receiver: KawarViewModel) : Function1<DiscoveredRouter, kotlin.Unit> {
    override fun invoke(p1: DiscoveredRouter) {
        receiver.connectKnownNearby(p1)
    }
}
