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
 * Row body for one host in a lazy list. items[index] throws when index is outside the list.
 */
internal class HostsListItemContent(private val items: List<Map<String, String>>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
        composer: Composer,
        format: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var f = format
        // Unset scope bits are filled from the composer: 4 if the scope changed, 2 if not.
        if ((format and 6) == 0) f = format or if (composer.changed(itemsIndexed)) 4 else 2
        // Unset index bits are filled the same way: 32 if changed, 16 if not.
        if ((format and 48) == 0) f = f or if (composer.changed(index)) 32 else 16
        // The card is skipped only when both inputs read as unchanged and skipping is allowed.
        if ((f and 147) == 146 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(
                    -632812321,
                    f,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            val host = items[index]
            // Paired with endReplaceGroup after the Card. Both calls must stay on the same path.
            composer.startReplaceGroup(317482661)
            sourceInformation(composer, "C*143@8712L41,144@8772L786,141@8573L985:ActiveScreen.kt#2thlc2")
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = kawarSurface
                ),
                content = rememberComposableLambda(
                    -1620871913,
                    true,
                    HostCardContent(host),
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
