/*
 * Holds ready-made composable content for buttons, labels and icons: text labels passed through
 * tr, some with a color or bold weight, and icon-plus-label rows. Lambdas with a RowScope receiver
 * can only be called inside a row scope, such as the content slot of a button. The plain ones fit
 * any slot that takes no receiver. No field reads or changes shared state, so the order of use
 * does not matter.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.i18n.tr
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarTextPrimary

/**
 * As an object, each lambda is built once when the object is first used, and every use shares that
 * same instance.
 */
internal object `ComposableSingletons$HealthScreenKt` {
    internal val `lambda$-1989981777`: @Composable RowScope.() -> Unit = {
        Text(tr("Annuler"))
    }

    /**
     * Same label as the one above, plus the kawarTextPrimary color.
     */
    internal val `lambda$304412242`: @Composable RowScope.() -> Unit = {
        Text(tr("Annuler"), color = kawarTextPrimary)
    }

    internal val `lambda$-1662976853`: @Composable RowScope.() -> Unit = {
        Text(tr("Réparer maintenant"))
    }

    internal val `lambda$1019102934`: @Composable RowScope.() -> Unit = {
        Text(tr("Confirmer"), fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1319563207`: @Composable () -> Unit = {
        Text(tr("Tout réparer"), color = kawarTextPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$34500678`: @Composable () -> Unit = {
        Icon(Icons.Default.AutoFixHigh, null, tint = kawarSignal)
    }

    /**
     * Draws nothing, so any slot given this lambda stays empty.
     */
    internal val `lambda$729815154`: @Composable () -> Unit = {
    }

    /**
     * Lays out, left to right, the icon, an 8 dp gap, then the label.
     */
    internal val `lambda$-28857404`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.RestartAlt, null)
        Spacer(Modifier.width(8.dp))
        Text(tr("Remettre le hotspot à neuf (tickets conservés)"))
    }

    internal val `lambda$767584952`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Archive, null)
        Spacer(Modifier.width(8.dp))
        Text(tr("Archiver puis alléger"))
    }

    /**
     * Same label as the row above, without the icon or the gap.
     */
    internal val `lambda$-2119261627`: @Composable RowScope.() -> Unit = {
        Text(tr("Archiver puis alléger"))
    }

    internal val `lambda$567465806`: @Composable RowScope.() -> Unit = {
        Text(tr("Annuler"))
    }

    /**
     * No RowScope receiver, so it fits a plain content slot.
     */
    internal val `lambda$1345327017`: @Composable () -> Unit = {
        Text(tr("Archiver puis alléger le routeur ?"))
    }
}
