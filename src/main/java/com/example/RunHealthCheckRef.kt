package com.example

import com.example.ui.KawarViewModel

/**
 * Zero-arity bound reference to runHealthCheck.
 */
internal class RunHealthCheckRef(private val receiver: KawarViewModel) : Function0<Unit> {
    /**
     * Each call starts runHealthCheck on the bound view model.
     */
    override fun invoke() {
        receiver.runHealthCheck()
    }
}
