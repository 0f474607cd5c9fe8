/*
 * Wraps the view model as an Int callback; invoke passes that Int unchanged to loadMonitoringTab.
 */
package com.example

import com.example.ui.KawarViewModel

internal class LoadMonitoringTabRef(private val receiver: KawarViewModel) : Function1<Int, kotlin.Unit> {
    override fun invoke(p1: Int) {
        receiver.loadMonitoringTab(p1)
    }
}
