/*
 * Wraps the view model as a no-argument callback; each invoke calls refreshCentral.
 */
package com.example

import com.example.ui.KawarViewModel

internal class RefreshCentralSubscriptionRef(private val receiver: KawarViewModel) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.refreshCentral()
    }
}
