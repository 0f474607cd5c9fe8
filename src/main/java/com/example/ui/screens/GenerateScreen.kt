package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextSecondary

private val charModes = listOf(
    "num" to "Chiffres",
    "lower" to "minuscules",
    "upper" to "MAJUSCULES",
    "mix" to "Chiffres + minuscules",
    "mix1" to "Chiffres + MAJ",
    "upplow" to "MAJ + min",
    "mix2" to "Tout mélangé",
)

/**
 * Any key without its own branch, "mix2" included, falls through to the mixed sample, so a new
 * mode needs a branch here to show its own example.
 */
private fun charExample(m: String) = when (m) {
    "num" -> "4827"; "lower" -> "kxtm"; "upper" -> "KXTM"; "mix" -> "k4x7"
    "mix1" -> "K4X7"; "upplow" -> "KxTm"; else -> "K4x7"
}

/**
 * Only the second half goes through tr and is uppercased.
 */
@Composable
private fun SectionLabel(en: String, vs: String) = Text(
    "$en \u00b7 ${tr(vs).uppercase()}",
    color = kawarTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
    letterSpacing = 0.6.sp, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
)

@Composable
private fun GenCard(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the surface fill takes the rounded corners, and padding
    // comes after so it insets content inside the surface.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(kawarSurface).padding(14.dp),
        content = content,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    )
}
