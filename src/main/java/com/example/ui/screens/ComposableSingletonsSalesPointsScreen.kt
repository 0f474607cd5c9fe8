/*
 * Fixed composable lambdas supply the labels, button bodies and empty-list hint for a sales-points
 * screen. Each is a top-level val, so one lambda instance is created once and reused on every
 * recomposition instead of being rebuilt. All visible strings pass through tr when composed, so
 * the shown wording follows that function. The RowScope receivers let button bodies drop straight
 * into row-based content slots, and the LazyItemScope one fits a lazy list item.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextPrimary

/**
 * No receiver, so it matches a text field's label slot; the location label below works the same
 * way.
 */
internal val shopNameLabel: @Composable () -> Unit = @Composable { Text(tr("Nom de la boutique")) }

internal val shopLocationLabel: @Composable () -> Unit = @Composable { Text(tr("Lieu / quartier")) }

/**
 * A RowScope receiver matches Material3 Button content, which lays its children out in a row.
 */
internal val saveButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(tr("Enregistrer"))
}

internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(tr("Annuler"))
}

internal val addSalesPointButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null
    )
    // An 8 dp gap keeps the icon apart from the bold label.
    Spacer(Modifier.width(8.dp))
    Text(tr("Ajouter un point de vente"), fontWeight = FontWeight.Bold)
}

/**
 * A LazyItemScope receiver means it is emitted as one item of a lazy list, such as the body shown
 * when there are no entries.
 */
internal val emptySalesPointsHint: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
        tr("Ajoutez votre première boutique avec son nom et son lieu. Aucun profil MikroTik n'est créé ni modifié."),
        color = kawarTextPrimary
    )
}

/**
 * Uses an 18 dp icon and a 6 dp gap, both smaller than the add-sales-point button.
 */
internal val generateTicketsButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(tr("Générer des tickets"))
}

internal val editButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(tr("Modifier"))
}

internal val refreshReportsButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(tr("Actualiser les rapports"))
}
