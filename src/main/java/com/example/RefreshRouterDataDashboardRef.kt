/*
 * Wraps the view model as a no-argument callback; each invoke calls refreshRouterData.
 */
package com.example

import com.example.ui.KawarViewModel

internal class RefreshRouterDataDashboardRef(private val receiver: KawarViewModel) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.refreshRouterData()
    }
}
