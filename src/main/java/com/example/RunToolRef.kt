package com.example

import com.example.ui.KawarViewModel

/**
 * Bound reference to runTool: the tool's id, then its argument.
 */
internal class RunToolRef(private val receiver: KawarViewModel) : Function2<String, String, Unit> {
    /**
     * Tool and argument are passed in this order; swapping them would call runTool wrongly.
     */
    override fun invoke(tool: String, arg: String) {
        receiver.runTool(tool, arg)
    }
}
