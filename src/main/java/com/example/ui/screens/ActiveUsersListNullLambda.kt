/*
 * Builds the card for one active session from a string map. It first derives display values,
 * converting the two traffic counters to whole MiB. It then lays out a tinted icon, three lines of
 * text and a disconnect pill in a single row. The card holds no state: tapping the pill only
 * passes the entry's ".id" to the caller's onKick, so the caller decides what a disconnect does.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarDangerContainer
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/**
 * Renders one card for a map, reading the keys "user", "address", "mac-address", "uptime",
 * "bytes-in", "bytes-out" and ".id". Any missing key falls back to a default instead of dropping
 * the row.
 */
@Composable
internal fun ActiveUserItem(
    u: Map<String, String>,
    onKick: (String) -> Unit
) {
    val user = u["user"] ?: "inconnu"
    val address = u["address"] ?: ""
    val mac = u["mac-address"] ?: ""
    val uptime = u["uptime"] ?: "0s"
    // Traffic counters are shown in MiB
    val bytesIn = (u["bytes-in"]?.toLongOrNull() ?: 0L) / 1_048_576L
    // Division is on Long, so it truncates: 3,000,000 bytes gives 2, and anything under 1,048,576
    // bytes, or text that isn't a number, gives 0.
    val bytesOut = (u["bytes-out"]?.toLongOrNull() ?: 0L) / 1_048_576L
    // A missing key yields an empty id, which onKick still receives on tap.
    val id = u[".id"] ?: ""

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(kawarSurface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(kawarSuccess.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            // The null description leaves the icon out of accessibility announcements.
            Icon(Icons.Default.Wifi, contentDescription = null, modifier = Modifier.size(20.dp), tint = kawarSuccess)
        }
        // The weight gives this column all leftover width, which keeps the pill against the right
        // edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(user, color = kawarTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            Text("⏱ ${uptime}  ·  ↓ ${bytesIn} Mo  ↑ ${bytesOut} Mo", color = kawarTextSecondary, fontSize = 11.sp)
            // With both keys missing, this line shows only the separator.
            Text("$address · $mac", color = kawarTextMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        val disconnectLabel = tr("Déconnecter")
        // Padding comes after clickable, so the padded area is tappable too. Clip comes before
        // background, which gives the pill its rounded shape.
        Text(
            text = disconnectLabel,
            modifier = Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(kawarDangerContainer)
                .clickable { onKick(id) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = kawarDanger,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
