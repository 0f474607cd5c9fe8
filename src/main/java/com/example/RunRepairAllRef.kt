package com.example

import com.example.ui.KawarViewModel

/**
 * Zero-arity bound reference to runRepairAll.
 */
internal class RunRepairAllRef(private val receiver: KawarViewModel) : Function0<Unit> {
    /**
     * Delegates to runRepairAll on the bound view model.
     */
    override fun invoke() {
        receiver.runRepairAll()
    }
}
