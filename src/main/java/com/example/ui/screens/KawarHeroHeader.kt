/*
 * Draws a rounded banner with a vertical gradient from KawarNavy to KawarNavyDark. It stacks a
 * small title line, a large subtitle with an optional pill, the status line and any extra content
 * the caller adds. alert changes both the pill background and the status colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Brush
import com.example.ui.theme.KawarNavy
import com.example.ui.theme.KawarNavyDark
import com.example.ui.theme.kawarDanger

/** The dark banner at the top of the account pages: brand line, title, status and an optional count pill. */
@Composable
fun KawarHeroHeader(
    title: String,
    subtitle: String,
    status: String,
    pill: String? = null,
    alert: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // clip comes before background so the gradient takes the 24 dp rounded shape, and padding
    // comes last so the 18 dp inset lies inside the coloured area.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Brush.verticalGradient(listOf(KawarNavy, KawarNavyDark))).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = Color(0xFF7FA6FF), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the subtitle take the remaining width, which pushes the pill to the
            // right edge.
            Text(subtitle, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            // No pill is drawn when pill is null; with alert set its background becomes
            // kawarDanger.
            if (pill != null) {
                Text(
                    pill,
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(if (alert) kawarDanger else Color(0x26FFFFFF))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }
        }
        // The status text takes one of two fixed colours depending on alert.
        Text(status, color = if (alert) Color(0xFFFFC9C4) else Color(0xFF9FB4D9), fontSize = 13.sp)
        // content runs in the ColumnScope, so callers can append rows below the status line.
        content()
    }
}
