package com.example

import com.example.ui.KawarViewModel

/**
 * Zero-arity reference to refreshRouterData, which takes no arguments.
 */
private class RefreshRouterDataRef(private val receiver: KawarViewModel) : Function0<Unit> {
    /**
     * Each call triggers a refresh on the bound view model instance.
     */
    override fun invoke() {
        receiver.refreshRouterData()
    }
}
