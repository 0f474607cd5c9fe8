/*
 * Renders a titled block of tappable cards, one for each entry in KawarLinks.socials, laid out two
 * to a row. Each card takes its border and icon-circle colour from the entry's color value and
 * picks its icon from the entry's id through the private icon extension. Tapping a card passes the
 * current Android context and the entry's url to KawarLinks.open.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.util.KawarLinks
import com.example.util.SocialLink

/**
 * Matches the id exactly and case-sensitively; any id not listed, including an empty one, falls
 * back to Icons.Default.Public.
 */
private fun SocialLink.icon(): ImageVector = when (id) {
    "facebook" -> Icons.Default.ThumbUp
    "youtube" -> Icons.Default.PlayCircle
    "tiktok" -> Icons.Default.MusicNote
    "whatsapp" -> Icons.Default.Groups
    else -> Icons.Default.Public
}

@Composable
fun SocialLinksSection(
    title: String = "Suivez KAWAR CONNECT+",
    modifier: Modifier = Modifier
) {
    // The context is read once during composition and captured by every card's click lambda,
    // because the lambda runs outside composition and cannot read LocalContext itself.
    val context = LocalContext.current
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The title is uppercased before display, so the default text shows as "SUIVEZ KAWAR
        // CONNECT+".
        Text(
            title.uppercase(),
            color = kawarTextSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        // chunked(2) groups the links into pairs: five links give rows of 2, 2 and 1, and an empty
        // list renders only the title.
        KawarLinks.socials.chunked(2).forEach { rowLinks ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every card has weight(1f) within its row, so a lone card in an odd final row
                // spans the full width instead of half.
                rowLinks.forEach { social ->
                    val brandColor = Color(social.color)
                    // The surface shape and the border use the same 14.dp radius, so the outline
                    // follows the card's corners.
                    Surface(
                        onClick = { KawarLinks.open(context, social.url) },
                        shape = RoundedCornerShape(14.dp),
                        color = kawarSurface,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .border(1.dp, brandColor.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                    ) {
                        Row(
                            Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A 34dp circle filled with the brand colour holds a 19dp white icon;
                            // that icon has no content description because the label text beside
                            // it already names the link.
                            Box(
                                Modifier.size(34.dp).clip(CircleShape).background(brandColor),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(social.icon(), null, Modifier.size(19.dp), tint = Color.White)
                            }
                            Spacer(Modifier.width(9.dp))
                            // weight(1f) gives the text column the remaining width, so a long
                            // handle is cut with an ellipsis on one line and does not push the
                            // trailing icon out of the card.
                            Column(Modifier.weight(1f)) {
                                Text(social.label, color = kawarTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    social.handle,
                                    color = kawarTextMuted,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The trailing icon carries the spoken description, for example
                            // "Ouvrir YouTube" for a link labelled YouTube.
                            Icon(
                                Icons.AutoMirrored.Filled.OpenInNew,
                                contentDescription = "Ouvrir ${social.label}",
                                Modifier.size(16.dp),
                                tint = kawarTextMuted
                            )
                        }
                    }
                }
            }
        }
    }
}
