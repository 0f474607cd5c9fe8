package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.kawarSurface

/**
 * Row body for one lease in a lazy list. index must lie within items, because items[index] throws
 * for any other value.
 */
internal class DhcpListItemContent(private val items: List<Map<String, String>>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
        composer: Composer,
        format: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var f = format
        // If the caller left these bits unset, the composer is asked whether the scope changed: 4
        // means changed, 2 means unchanged.
        if ((format and 6) == 0) f = format or if (composer.changed(itemsIndexed)) 4 else 2
        // Same check for index: 32 means changed, 16 means unchanged.
        if ((format and 48) == 0) f = f or if (composer.changed(index)) 32 else 16
        // The card is skipped only when the flags show nothing changed and the composer allows
        // skipping.
        if ((f and 147) == 146 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(
                    -632812321,
                    f,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            val lease = items[index]
            // endReplaceGroup below must close this group on every path that opens it.
            composer.startReplaceGroup(-1188776113)
            sourceInformation(composer, "C*195@10914L41,196@10974L386,193@10775L585:ActiveScreen.kt#2thlc2")
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = kawarSurface
                ),
                content = rememberComposableLambda(
                    1973047577,
                    true,
                    DhcpCardContent(lease),
                    composer,
                    54
                ),
                composer = composer,
                changed = 196614,
                changedInstance = 24
            )
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}
