package com.example

import com.example.ui.KawarViewModel

/**
 * Same binding as CancelProfileDeleteOnDismissRef; each call runs receiver.cancelProfileDelete on the
 * held receiver.
 */
internal class CancelProfileDeleteOnCancelRef(private val receiver: KawarViewModel) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.cancelProfileDelete()
    }
}
