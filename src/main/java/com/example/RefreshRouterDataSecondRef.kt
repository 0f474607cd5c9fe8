package com.example

import com.example.ui.KawarViewModel

/**
 * Same target as RefreshRouterDataRef, kept as its own class for a separate
 * reference site.
 */
private class RefreshRouterDataSecondRef(private val receiver: KawarViewModel) : Function0<Unit> {
    /**
     * Forwards to refreshRouterData on whichever view model was bound at construction.
     */
    override fun invoke() {
        receiver.refreshRouterData()
    }
}
