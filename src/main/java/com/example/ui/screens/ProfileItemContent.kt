/*
 * Renders one profile of a lazy list, picked by index from items, as an optional repair row
 * followed by a card. The profile's on-login script is parsed with MikhmonScripts.parseOnLogin,
 * and when its expMode is neither "remc" nor "ntfc" a warning and a repair button appear. The
 * button writes the profile into repairing. The card body is built by ProfileSalesContent from the
 * parsed config, the header match, display defaults and this profile's sales records.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.ProfileEditor
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarWarning

class ProfileItemContent(
    private val items: List<Map<String, String>>,
    private val salesReports: List<MikhmonScripts.SaleRecord>,
    private val repairing: MutableState<Map<String, String>?>,
    private val onViewReports: (String) -> Unit,
    private val editingProfile: MutableState<Map<String, String>?>,
    private val showDialog: MutableState<Boolean>,
    private val profileToDelete: MutableState<Map<String, String>?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val i = index
        // Throws if index is outside items.
        val prof = items[i]
        val config = MikhmonScripts.parseOnLogin(prof["on-login"])

        // Any expMode other than these two shows the repair row.
        if (config.expMode !in setOf("remc", "ntfc")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A script carrying the ProfileEditor header is reported as inactive sales,
                // anything else as unrecognised pricing. A missing script is matched as an empty
                // string.
                Text(
                    text = if (ProfileEditor.header.containsMatchIn(prof["on-login"] ?: ""))
                        "Ventes inactives" else "Tarification non reconnue",
                    color = kawarWarning,
                )
                TextButton(
                    onClick = remember(prof) { RepairProfileAction(prof, repairing) },
                    content = { Text("Réparer") },
                )
            }
        }
        // A missing name shows as "default" and missing shared-users as "1".
        val name = prof["name"] ?: "default"
        val sharedUsers = prof["shared-users"] ?: "1"
        // The validity is the one the on-login header sells; rate-limit is the bandwidth.
        val validity = config.validity.ifBlank { "Illimité" }
        val onLogin = prof["on-login"]
        val config2 = MikhmonScripts.parseOnLogin(onLogin)
        val isSubmitted = ProfileEditor.header.containsMatchIn(onLogin ?: "")
        // A sale counts if recorded under the name or the name plus " (profil actuel)", e.g. "1h"
        // matches "1h" and "1h (profil actuel)".
        val profileSales = salesReports.filter { it.profile == name || it.profile == "$name (profil actuel)" }

        // The default outlined border keeps its width, but its brush is swapped for a solid
        // kawarSurfaceBorder.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = kawarSurface),
            border = CardDefaults.outlinedCardBorder().copy(brush = androidx.compose.ui.graphics.SolidColor(kawarSurfaceBorder)),
            content = ProfileSalesContent(
                onViewReports,
                name,
                config2,
                isSubmitted,
                validity,
                sharedUsers,
                profileSales,
                prof,
                editingProfile,
                showDialog,
                profileToDelete
            )
        )
    }
}
