package com.example

import com.example.ui.KawarViewModel

/**
 * Zero-arity bound reference to clearReportReset; nothing is cached in this wrapper.
 */
internal class ClearReportResetRef(private val receiver: KawarViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.clearReportReset()
    }
}
