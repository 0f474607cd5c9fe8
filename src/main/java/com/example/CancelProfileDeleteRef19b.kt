package com.example

import com.example.ui.KawarViewModel

/**
 * Same binding as CancelProfileDeleteRef19a; each call runs receiver.cancelProfileDelete on the
 * held receiver.
 */
internal class CancelProfileDeleteRef19b(private val receiver: KawarViewModel) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.cancelProfileDelete()
    }
}
