package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.KawarSection
import com.example.ui.components.KawarSegmented
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarSuccess
import com.example.ui.theme.KawarSurfaceBorder
import com.example.ui.theme.KawarSurfaceVariant
import com.example.ui.theme.KawarTextMuted
import com.example.ui.theme.KawarTextSecondary

// Content of the generation card: code-type choice, example preview,
// length sliders, character sets and the text field.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.GenerateCard(
    selectedSection: KawarSection,
    modeState: MutableState<String>,
    generatedTicket: String,
    codeLengthState: MutableIntState,
    codeCharsState: MutableState<Set<String>>,
    passwordLengthState: MutableIntState,
    passwordCharsState: MutableState<Set<String>>,
    fieldTextState: MutableState<String>,
) {
            // The ids "vc" and "up" are what mode holds and what the checks below compare against;
            // only the labels are translated.
            val generationModes = listOf(
                "vc" to tr("Code unique"),
                "up" to tr("Utilisateur + mot de passe")
            )
            // These delegates write straight back into the caller's states, so every change here
            // is visible outside the card.
            var mode by modeState
            var codeLength by codeLengthState
            var selectedCodeChars by codeCharsState
            var passwordLength by passwordLengthState
            var selectedPasswordChars by passwordCharsState
            var fieldText by fieldTextState

            KawarSegmented(
                options = generationModes,
                selected = mode,
                onSelect = { mode = it },
                modifier = Modifier.fillMaxWidth()
            )

            // Generated display
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(KawarSurfaceVariant)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) takes the width left over, keeping the icon pinned to the end of the
                // row.
                Column(Modifier.weight(1f)) {
                    Text(
                        tr("Exemple"),
                        fontSize = 11.sp,
                        color = KawarTextMuted
                    )
                    Text(
                        text = generatedTicket,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        color = selectedSection.color,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // The content description is null, so accessibility services skip this icon.
                Icon(
                    Icons.Default.Visibility,
                    null,
                    tint = KawarTextMuted
                )
            }

            // User length slider
            Text(
                (if (mode == "vc") tr("Longueur du code") else tr("Longueur de l'utilisateur")) + " : ${codeLength}",
                fontSize = 12.sp,
                color = KawarTextSecondary
            )
            // valueRange 3..12 with steps = 8 gives ten snap points, one per whole number, so
            // toInt() on the snapped value yields 3, 4, … 12 and no fraction is lost.
            Slider(
                value = codeLength.toFloat(),
                onValueChange = { codeLength = it.toInt() },
                valueRange = 3f..12f,
                steps = 8,
                colors = SliderDefaults.colors(
                    thumbColor = selectedSection.color,
                    activeTrackColor = selectedSection.color
                )
            )

            // User character set
            val userLabel = tr(if (mode == "vc") "Caractères du code" else "Caractères de l'utilisateur")
            Text(userLabel, fontSize = 12.sp, color = KawarTextSecondary)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // isSelected is read during this composition; each click toggles against that
                // value, and the next composition reads it again.
                CodeCharSets.forEach { charDef ->
                    val isSelected = charDef.id in selectedCodeChars
                    CharChip(
                        label = charDef.label,
                        selected = isSelected,
                        onClick = {
                            selectedCodeChars = if (isSelected) {
                                // Assigning a new Set, not mutating the old one, is what makes the
                                // MutableState notice the change and recompose. Nothing here stops
                                // the last id being removed, so the set can end up empty.
                                selectedCodeChars - charDef.id
                            } else {
                                // Set plus never adds a duplicate, so a repeated tap on a stale
                                // chip leaves the set unchanged.
                                selectedCodeChars + charDef.id
                            }
                        }
                    )
                }
            }

            // Password controls are only composed in "up" mode. Their state lives in the caller,
            // so the password length and sets are kept while "vc" is selected and come back
            // unchanged.
            if (mode == "up") {
                HorizontalDivider(color = KawarSurfaceBorder)
                // Password length
                Text(
                    (tr("Longueur du mot de passe")) + " : $passwordLength",
                    fontSize = 12.sp,
                    color = KawarTextSecondary
                )
                // Same 3..12 range and 8 steps as the code slider: ten whole-number positions.
                Slider(
                    value = passwordLength.toFloat(),
                    onValueChange = { passwordLength = it.toInt() },
                    valueRange = 3f..12f,
                    steps = 8,
                    colors = SliderDefaults.colors(
                        thumbColor = KawarSuccess,
                        activeTrackColor = KawarSuccess
                    ),
                    modifier = Modifier.testTag("ticket-password-length")
                )
                // Password character sets
                Text(tr("Caractères du mot de passe"), fontSize = 12.sp, color = KawarTextSecondary)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Same CodeCharSets list as the code chips, but the selection is kept in its
                    // own state, so the two choices are independent.
                    CodeCharSets.forEach { charDef ->
                        val isSelected = charDef.id in selectedPasswordChars
                        CharChip(
                            label = charDef.label,
                            selected = isSelected,
                            onClick = {
                                selectedPasswordChars = if (isSelected) {
                                    selectedPasswordChars - charDef.id
                                } else {
                                    selectedPasswordChars + charDef.id
                                }
                            }
                        )
                    }
                }
            }

            KawarTextField(
                value = fieldText,
                onValueChange = { fieldText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Libellé")) },
                singleLine = true,
            )
    }
