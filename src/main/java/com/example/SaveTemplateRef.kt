package com.example

import com.example.data.VoucherTemplate
import com.example.ui.KawarViewModel
import kotlin.Result

/**
 * Reference to saveTemplate, bound to one view model.
 */
internal class SaveTemplateRef(private val receiver: KawarViewModel) : Function2<VoucherTemplate, (Result<VoucherTemplate>) -> Unit, Unit> {
    /**
     * Forwards template and callback to the bound view model.
     */
    override fun invoke(template: VoucherTemplate, onResult: (Result<VoucherTemplate>) -> Unit) {
        receiver.saveTemplate(template, onResult)
    }
}
