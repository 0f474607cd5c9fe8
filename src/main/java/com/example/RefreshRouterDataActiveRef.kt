package com.example

import com.example.ui.KawarViewModel

/**
 * Same binding as RefreshRouterDataDashboardRef; each call runs receiver.refreshRouterData.
 */
internal class RefreshRouterDataActiveRef(private val receiver: KawarViewModel) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.refreshRouterData()
    }
}
