/*
 * Provides the app's shared Compose controls: two Material buttons, a full-width hero button built
 * on a clickable Box, a theme swatch picker, an equal-width segmented selector and an outlined
 * text field. Each of the three buttons gets a MutableInteractionSource, either from the caller or
 * remembered locally, and hands it to pressScale for an animated scale. That scale is applied
 * through graphicsLayer while the same source drives click handling, so one press both ripples and
 * shrinks the control. Colours come from the kawar theme tokens, and most controls take their
 * corners from KawarButtonShape; the segmented row and swatch tiles build their own rounded
 * shapes. ThemePicker reads KawarThemes for the palette list and the current palette, and writes
 * choices through KawarThemeStore.select.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarThemeStore
import com.example.ui.theme.KawarThemes
import com.example.ui.theme.kawarAccentBrush
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarSurfaceVariant
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/*
 * KawarButtons — shared button and selection controls.
 *
 * Design notes:
 *   - Every button uses the same 0.97 press scale driven by `animateFloatAsState`.
 *   - A single shared shape (`RoundedCornerShape(16.dp)`) backs every Kawar button.
 *   - Filled variants paint the shared themed `kawarAccentBrush`; outlined variants set their
 *     content colour and border explicitly instead of relying on `colorScheme` defaults.
 */

// ============================================================================================
// shared visual tokens
// ============================================================================================

/** The single shape every Kawar button/control uses, so corner radius is a one-token decision. */
val KawarButtonShape = RoundedCornerShape(16.dp)

/**
 * Shared press micro-animation — a 0.97 down-scale while the source reports a press.
 */
@Composable
private fun pressScale(source: MutableInteractionSource): Float {
    // Press state is collected from the same source the caller attaches to the clickable control,
    // so it turns true only for presses on that control; a source attached to nothing never
    // reports a press and the scale stays at 1.
    val isPressed by source.collectIsPressedAsState()
    // The target flips on every press change and the current animated value is returned on each
    // recomposition, so a quick tap can reverse before reaching 0.97 and ease back toward 1 from
    // partway.
    return animateFloatAsState(targetValue = if (isPressed) 0.97f else 1f, label = "press").value
}

// ============================================================================================
// KawarButton — primary FILLED button
// ============================================================================================

/**
 * The primary filled button. Paints the shared, theme-reactive `kawarAccentBrush`; disabled
 * renders the flat `kawarSurfaceVariant` container instead of the gradient.
 *
 * `containerColor` defaults to `Color.Transparent` so, unless a caller overrides it, the gradient
 * shows through.
 */
@Composable
fun KawarButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = KawarButtonShape,
    colors: ButtonColors? = null,
    elevation: androidx.compose.material3.ButtonElevation? = null,
    border: BorderStroke? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // A caller-supplied source is reused so outside code can watch the same presses; otherwise
    // remember keeps one source across recompositions, since a fresh source on each pass would
    // lose the press state mid-gesture.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val scale = pressScale(source)
    // Caller colors replace the whole default set; the defaults keep the container transparent so
    // the gradient painted behind the Button is what shows when enabled.
    val resolvedColors = colors ?: ButtonDefaults.buttonColors(
        containerColor = Color.Transparent,
        contentColor = Color.White,
        disabledContainerColor = kawarSurfaceVariant,
        disabledContentColor = kawarTextMuted,
    )
    // The gradient is painted only when colors was left null and the button is enabled: custom
    // colors paint the container alone, and when disabled the brush is dropped so the
    // surface-variant disabled container shows instead.
    val useBrush = colors == null && enabled
    // Clipping before the background keeps the gradient inside the corners, and using the same
    // shape as the Button lines the gradient edge up with the button outline.
    val brushModifier = if (useBrush) {
        Modifier
            .clip(shape)
            .background(kawarAccentBrush, shape)
    } else Modifier
    // Modifier order matters here: height floor, then press scale, then brush, so the brush sits
    // inside the scaled layer and shrinks with the button. graphicsLayer scaling affects drawing
    // only, so a 52 dp tall button draws at about 50.4 dp while pressed yet keeps its 52 dp layout
    // slot.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 52.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .then(brushModifier),
        enabled = enabled,
        shape = shape,
        colors = resolvedColors,
        elevation = elevation,
        border = border,
        contentPadding = contentPadding,
        interactionSource = source,
    ) {
        // Content inherits labelLarge at ExtraBold unless it sets its own style; the text colour
        // still comes from the content colour in resolvedColors.
        ProvideTextStyle(
            MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold),
        ) { content() }
    }
}

// ============================================================================================
// KawarOutlinedButton — secondary outlined button
// ============================================================================================

/**
 * A secondary outlined button. Its defaults take the content colour and border from the
 * `kawarSignal` token rather than from `colorScheme.primary`.
 */
@Composable
fun KawarOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = KawarButtonShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(contentColor = kawarSignal),
    elevation: androidx.compose.material3.ButtonElevation? = null,
    border: BorderStroke? = BorderStroke(
        width = 1.5.dp,
        color = if (enabled) kawarSignal.copy(alpha = 0.6f) else kawarSurfaceBorder,
    ),
    contentPadding: PaddingValues = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Same source rule as KawarButton: the caller's source, or one remembered locally, shared by
    // the scale and the OutlinedButton.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val scale = pressScale(source)
    // There is no brush layer here, so container, content and disabled colours come entirely from
    // colors. The border default is evaluated with the enabled value passed in, so disabling swaps
    // the 60%-alpha signal outline for kawarSurfaceBorder unless the caller supplied its own
    // border.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 52.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = elevation,
        border = border,
        contentPadding = contentPadding,
        interactionSource = source,
    ) {
        // Plain labelLarge, without the ExtraBold weight that KawarButton applies.
        ProvideTextStyle(MaterialTheme.typography.labelLarge) { content() }
    }
}

// ============================================================================================
// KawarHeroButton — full-width hero button
// ============================================================================================

/**
 * Full-width filled button carrying the shared themed accent brush, with an optional icon
 * leading the label. Disabled state switches to surface-variant + muted text.
 */
@Composable
fun KawarHeroButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // The source is always local here, so callers cannot observe presses. It is shared by the
    // scale and the clickable, so the tap that fires onClick also drives the shrink.
    val interactionSource = remember { MutableInteractionSource() }
    val pressedScale = pressScale(interactionSource)
    // One colour drives both the icon tint and the label: white on the gradient, muted on the flat
    // disabled fill.
    val contentColor = if (enabled) Color.White else kawarTextMuted
    // Built on a Box rather than Button. The scale comes first so everything shrinks together.
    // Clip comes before background and clickable so the fill and ripple stay inside the rounded
    // shape. Padding comes last so the whole area, padding included, takes touches.
    Box(
        modifier = modifier
            .heightIn(min = 56.dp)
            .fillMaxWidth()
            .graphicsLayer { scaleX = pressedScale; scaleY = pressedScale }
            .clip(KawarButtonShape)
            .then(
                if (enabled) Modifier.background(kawarAccentBrush)
                else Modifier.background(kawarSurfaceVariant)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without an icon the Spacer is skipped too, leaving the label centred on its own.
            if (icon != null) {
                // The content description is null, leaving the label text as the only readable
                // name for the button.
                Icon(icon, null, tint = contentColor)
                Spacer(Modifier.width(10.dp))
            }
            Text(
                text, color = contentColor, fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

// ============================================================================================
// ThemePicker — one-of-N row of colour swatches
// ============================================================================================

/**
 * The "Apparence" swatch row. Each swatch is a circle filled with a linear gradient of the
 * palette's background and accent colours; the selected one gets a thicker signal-coloured ring.
 * Tapping a swatch calls [KawarThemeStore.select].
 */
@Composable
fun ThemePicker(modifier: Modifier = Modifier) {
    // Read here during composition because the click lambda runs outside composition, where
    // LocalContext cannot be read; select receives it together with the chosen palette.
    val context = LocalContext.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading is looked up through tr by its key rather than shown as written.
        Text(
            tr("APPARENCE"), color = kawarTextSecondary, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One tile is drawn per palette in KawarThemes.all, in list order; an empty list
            // leaves only the heading. Selection compares ids, so every palette whose id equals
            // the current palette's id is marked.
            KawarThemes.all.forEach { palette ->
                val selected = KawarThemes.current.id == palette.id
                // Clipping before clickable rounds the ripple to the 12 dp tile, and the 4 dp
                // padding sits inside the touch area, widening the target around the 38 dp swatch.
                // Tapping the palette that is already selected still calls select.
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(
                            role = Role.RadioButton,
                            onClick = { KawarThemeStore.select(context, palette) },
                        )
                        .padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The gradient runs through three stops, bg then accentStart then accentEnd.
                    // The border is applied after the background so the ring draws over the
                    // gradient's edge: 3 dp of signal colour when selected, 1 dp of border colour
                    // otherwise.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    listOf(palette.bg, palette.accentStart, palette.accentEnd)
                                )
                            )
                            .border(
                                width = if (selected) 3.dp else 1.dp,
                                color = if (selected) kawarSignal else kawarSurfaceBorder,
                                shape = CircleShape,
                            ),
                    )
                    Spacer(Modifier.height(4.dp))
                    // Label colour and weight also follow selected, so the ring and the text mark
                    // the choice together.
                    Text(
                        palette.label,
                        color = if (selected) kawarSignal else kawarTextSecondary,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

// ============================================================================================
// KawarSegmented — one-of-N text segments in an equal-width row.
// Items sit on a transparent container; only the selected item gets the primary fill.
// ============================================================================================

@Composable
fun <T> KawarSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: (T) -> Boolean = { true },
) {
    // These shapes are built locally rather than taken from KawarButtonShape. The outer 16 dp
    // radius matches it, and the 12 dp inner radius keeps the selected fill nested inside the 4 dp
    // padding.
    val container = RoundedCornerShape(16.dp)
    val itemShape = RoundedCornerShape(12.dp)
    // Width example: in a 300 dp row with three options, the 4 dp padding on each side leaves 292
    // dp and the two 4 dp gaps leave 284 dp, so weight(1f) gives each segment about 94.7 dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(container)
            .background(kawarSurfaceVariant)
            .border(1.dp, kawarSurfaceBorder, container)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Segments follow list order; an empty list yields just the bordered empty bar.
        options.forEach { (value, label) ->
            val isSelected = value == selected
            // isSelected uses equals, so duplicate values highlight together and report the same
            // value. A selected option that is disabled keeps its primary fill and onPrimary text.
            val enabled = isEnabled(value)
            // The clickable stays enabled on the current selection, so tapping it calls onSelect
            // again with the same value. Disabled segments ignore taps and dim their text to 40%
            // alpha.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(itemShape)
                    .background(
                        if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent
                    )
                    .clickable(
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { onSelect(value) },
                    )
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels in narrow segments can wrap onto a second line, but maxLines caps them at
                // two, with the 16 sp line height keeping both lines tight.
                Text(
                    label,
                    color = if (isSelected)
                        MaterialTheme.colorScheme.onPrimary
                    else
                        kawarTextPrimary.copy(alpha = if (enabled) 1f else 0.4f),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    maxLines = 2,
                )
            }
        }
    }
}

// ============================================================================================
// KawarTextField — the shared outlined text field
// ============================================================================================

/**
 * OutlinedTextField on the shared button shape, focused in `kawarSignal` and resting on
 * `kawarSurfaceBorder`, so fields sit beside Kawar buttons without a second corner radius.
 */
@Composable
fun KawarTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
) {
    // Every argument passes straight through except shape and colors, which are fixed, so callers
    // cannot restyle the field. Error, disabled and container colours fall back to
    // OutlinedTextFieldDefaults. By default maxLines follows singleLine: 1 when true,
    // Int.MAX_VALUE otherwise.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = KawarButtonShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = kawarTextPrimary,
            unfocusedTextColor = kawarTextPrimary,
            focusedBorderColor = kawarSignal,
            unfocusedBorderColor = kawarSurfaceBorder,
            focusedLabelColor = kawarSignal,
            unfocusedLabelColor = kawarTextSecondary,
            cursorColor = kawarSignal,
        ),
    )
}
