/*
 * Draws the brand logo in two forms: a badge that can show a translated tagline under the image in
 * a centered column, and a bare emblem. Both load the same drawable, fit it inside a square of the
 * given size and use the same content description.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextSecondary

/**
 * Logo KAWAR CONNECT+.
 *
 * Affiche l'image du logo (kawar_brand_logo) sans fond ni encadre ajoute,
 * avec le slogan en dessous si demande et si la taille le permet.
 */
@Composable
fun KawarLogoBadge(
    modifier: Modifier = Modifier,
    size: Dp = 140.dp,
    showTagline: Boolean = true,
) {
    // The caller's modifier goes on the column rather than the image, so placement or padding
    // applies to the whole badge while the image keeps exactly `size`.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.kawar_brand_logo),
            contentDescription = "KAWAR CONNECT+",
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit,
        )
        // The tagline is shown only when requested and the size is at least 100.dp: the default
        // 140.dp shows it, while 80.dp hides it even if showTagline is true.
        if (showTagline && size >= 100.dp) {
            Text(
                tr("VOTRE MONDE, MIEUX CONNECTÉ"),
                color = kawarTextSecondary,
                fontSize = 10.sp,
            )
        }
    }
}

/** Version compacte du logo, sans slogan. */
@Composable
fun KawarEmblem(modifier: Modifier = Modifier, size: Dp = 38.dp) {
    // Here the caller's modifier is on the image itself, and no tagline is shown at any size.
    Image(
        painter = painterResource(R.drawable.kawar_brand_logo),
        contentDescription = "KAWAR CONNECT+",
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
