package com.example

import com.example.mikrotik.RepairAction
import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names com/example/mikrotik/RepairAction, so moving that type needs this string
 * updated.
 */
private class RunRepairRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "runRepair",
    "runRepair(Lcom/example/mikrotik/RepairAction;)V",
    0
), Function1<RepairAction, Unit> {
    /**
     * Forwards the chosen repair action unchanged to runRepair.
     */
    override fun invoke(action: RepairAction) {
        (receiver as KawarViewModel).runRepair(action)
    }
}
