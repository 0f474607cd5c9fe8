package com.example

import com.example.ui.KawarViewModel

/**
 * Same binding as RefreshCentralRef118; each call runs receiver.refreshCentral on the held
 * receiver.
 */
internal class RefreshCentralRef122(private val receiver: KawarViewModel) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.refreshCentral()
    }
}
