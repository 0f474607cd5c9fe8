package com.example

import com.example.ui.KawarViewModel

/**
 * Same binding as RefreshCentralSubscriptionRef; each call runs receiver.refreshCentral on the held
 * receiver.
 */
internal class RefreshCentralNotificationsRef(private val receiver: KawarViewModel) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.refreshCentral()
    }
}
