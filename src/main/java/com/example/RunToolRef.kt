package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two String parameters, so the descriptor repeats Ljava/lang/String; and arity is 2.
 */
private class RunToolRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    2,
    viewModel,
    KawarViewModel::class.java,
    "runTool",
    "runTool(Ljava/lang/String;Ljava/lang/String;)V",
    0
), Function2<String, String, Unit> {
    /**
     * Tool and argument are passed in this order; swapping them would call runTool wrongly.
     */
    override fun invoke(tool: String, arg: String) {
        (receiver as KawarViewModel).runTool(tool, arg)
    }
}
