package com.example

import com.example.mikrotik.RepairAction
import com.example.ui.KawarViewModel

/**
 * Bound reference to runRepair, taking the repair to run.
 */
internal class RunRepairRef(private val receiver: KawarViewModel) : Function1<RepairAction, Unit> {
    /**
     * Forwards the chosen repair action unchanged to runRepair.
     */
    override fun invoke(action: RepairAction) {
        receiver.runRepair(action)
    }
}
