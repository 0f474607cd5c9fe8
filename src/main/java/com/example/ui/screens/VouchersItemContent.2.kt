package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import com.example.mikhmon.VoucherTemplates
import com.example.templates.VoucherPaper
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder

/**
 * Renders one voucher card per lazy-list row. The template, its error, the hotspot and DNS names
 * and the paper are shared by every row, so only the index varies between calls.
 */
internal class VouchersItemContent(
    private val items: List<VoucherTemplates.VoucherItem>,
    private val currentTemplateError: String?,
    private val currentTemplateContent: String,
    private val hotspotName: String?,
    private val dnsName: String?,
    private val paper: VoucherPaper,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val currentItem = items[index]
        // A template error is shown in place of the rendered voucher
        val rendered = currentTemplateError ?: VoucherTemplates.renderVoucher(
            template = currentTemplateContent,
            item = currentItem,
            hotspotName = hotspotName,
            dnsName = dnsName
        )

        // The border keeps the default outlined-card shape and width but swaps its brush for the
        // theme border color.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = kawarSurface
            ),
            border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(kawarSurfaceBorder))
        ) {
            // Both the raw template and the rendered text are passed down, so the card content
            // still gets the template when rendered holds the error text.
            VouchersItemCardContent(
                currentTemplateError = currentTemplateError,
                currentTemplateContent = currentTemplateContent,
                currentItem = currentItem,
                hotspotName = hotspotName,
                dnsName = dnsName,
                paper = paper,
                rendered = rendered,
                context = context
            )
        }
    }
}
