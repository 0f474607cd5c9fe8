package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import com.example.data.KawarDatabase
import com.example.data.PanelAccount
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder

/** A single account row in the LazyColumn. */
@Composable
internal fun LazyItemScope.AccessOptionsItemContent(
    items: List<PanelAccount>,
    index: Int,
    onToggleAccountEnabled: (PanelAccount) -> Unit,
    onDeleteAccount: (PanelAccount) -> Unit,
    onUpdateRole: (PanelAccount, String) -> Unit
) {
    // Throws IndexOutOfBoundsException if index falls outside items, so callers must pass an index
    // taken from this same list.
    val account = items[index]
    // Owner status is decided by an exact, case-sensitive match on the super-admin's address, so the
    // same email in different casing is not treated as the owner.
    val isOwner = account.email == KawarDatabase.SUPER_EMAIL
    // Roles are offered in this fixed order, and the card receives them as plain strings that
    // onUpdateRole passes back unchanged.
    val rolesList = listOf("super", "admin", "operator", "viewer")

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = kawarSurface),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(kawarSurfaceBorder))
    ) {
        AccessOptionsCardContent(
            account = account,
            isOwner = isOwner,
            onToggleAccountEnabled = onToggleAccountEnabled,
            onDeleteAccount = onDeleteAccount,
            rolesList = rolesList,
            onUpdateRole = onUpdateRole
        )
    }
}
