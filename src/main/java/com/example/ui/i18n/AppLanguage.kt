/*
 * Defines the four interface languages and shares the current one, a UiDictionary and a select
 * callback through a composition local. LanguageProvider starts from the value in
 * LanguagePreferences, follows the shared changes flow, and provides both the LanguageState and
 * the layout direction. tr, String.tr and rememberTranslator translate text for that language and
 * fall back to the source text. The three pickers all switch through state.select, which saves the
 * choice, updates the state and calls LanguageSync.onUserChoice. Outside a LanguageProvider, the
 * default state gives French, no dictionary and a select that does nothing.
 */
package com.example.ui.i18n

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.KawarOutlinedButton
import kotlinx.coroutines.flow.asStateFlow

/**
 * code is stored in preferences, names the per-language value in the dictionary and forms the test
 * tags; endonym is the label shown everywhere; rtl switches the layout direction in
 * LanguageProvider.
 */
enum class AppLanguage(val code: String, val endonym: String, val rtl: Boolean = false) {
	FRENCH("fr", "Français"),
	ENGLISH("en", "English"),
	HAUSA("ha", "Hausa"),
	ARABIC("ar", "العربية", rtl = true);

	companion object {
		/**
		 * Any unknown code, or null, falls back to FRENCH: "de" and null both give FRENCH.
		 */
		fun fromCode(code: String?): AppLanguage = entries.firstOrNull { it.code == code } ?: FRENCH

		/**
		 * Returns false for null, because no entry has a null code.
		 */
		fun isSupported(code: String?): Boolean = entries.any { it.code == code }
	}
}

/**
 * Because the local is static, a new provided value recomposes the whole content; LanguageState is
 * a data class whose dictionary and select are remembered, so it only compares unequal when the
 * language changes.
 */
private val LocalLanguage = staticCompositionLocalOf { LanguageState() }

@Composable
fun LanguageProvider(content: @Composable () -> Unit) {
    // The application context is stable, so the remembered prefs and dictionary are built once
    // rather than on every recomposition.
    val context = LocalContext.current.applicationContext
    val prefs = remember(context) { LanguagePreferences(context) }
    // The UiDictionary constructor reads and merges the JSON assets during composition.
    val dictionary = remember(context) { UiDictionary(context) }
    // Initial value: the explicit choice, else the server default, else "fr".
    val language = remember { mutableStateOf(prefs.read()) }
    // Follow externally synced language changes so the UI updates live.
    val synced = LanguagePreferences.changes.asStateFlow().collectAsState().value
    // The flow starts as null, which is skipped; each later non-null value from save or
    // saveServerDefault replaces the local language, and a StateFlow does not re-emit an equal
    // value.
    LaunchedEffect(synced) {
        synced?.let { language.value = it }
    }
    val current = language.value
    // Keyed on prefs, so the lambda keeps the same identity and LanguageState stays equal across
    // recompositions.
    val select: (AppLanguage) -> Unit = remember(prefs) {
        {
            selected: AppLanguage ->
                prefs.save(selected)
                language.value = selected
                // Notify the registered sync hook, if any.
                LanguageSync.onUserChoice?.invoke(selected)
        }
    }
    // Arabic sets Rtl here, so the whole content mirrors along with the translated text.
    CompositionLocalProvider(
        LocalLanguage provides LanguageState(current, dictionary, select),
        LocalLayoutDirection provides if (current.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        content = content,
    )
}

/**
 * Returns FRENCH when no LanguageProvider is above the caller.
 */
@Composable
fun currentLanguage(): AppLanguage = LocalLanguage.current.language

/**
 * Returns a plain function that can be called outside composition, for example in callbacks; it is
 * rebuilt whenever the provided state changes.
 */
@Composable
fun rememberTranslator(): (String) -> String {
    val state = LocalLanguage.current
    return remember(state) {
        { source: String -> state.dictionary?.translate(source, state.language) ?: source }
    }
}

/**
 * With no dictionary the source is returned as is, and translate itself returns French text
 * unchanged.
 */
@Composable
fun tr(source: String): String {
    val state = LocalLanguage.current
    return state.dictionary?.translate(source, state.language) ?: source
}

/** The call form the screens use: `label.tr()`. */
@Composable
@JvmName("trReceiver")
fun String.tr(): String = tr(this)

/**
 * One chip per language, in enum order, with the chip of the current language marked selected.
 */
@Composable
fun LanguageSelector(modifier: Modifier = Modifier) {
    val state = LocalLanguage.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("Langue de l’application"), style = MaterialTheme.typography.labelMedium)
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AppLanguage.entries.forEach { lang ->
                FilterChip(
                    selected = state.language == lang,
                    onClick = { state.select(lang) },
                    label = { Text(lang.endonym, maxLines = 1) },
                    modifier = Modifier.testTag("language-${lang.code}"),
                )
            }
        }
    }
}

/**
 * Compact language menu: a pill labelled with the current language's native
 * name that opens a dropdown of all languages, with a check on the active one.
 */
@Composable
fun LanguageMenuButton(
    modifier: Modifier = Modifier,
    color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.primary,
) {
    val state = LocalLanguage.current
    // Local to each button instance; the menu opens on click and closes on dismiss or after a
    // pick.
    var open by remember { mutableStateOf(false) }
    // The dropdown is anchored to this Box, so it opens from the top start of the pill.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        KawarOutlinedButton(
            onClick = { open = true },
            modifier = Modifier
                .heightIn(min = 36.dp)
                .testTag("language-menu"),
            shape = RoundedCornerShape(50),
            border = BorderStroke(1.dp, color.copy(alpha = 0.55f)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Language,
                contentDescription = tr("Langue de l’application"),
                modifier = Modifier.size(18.dp),
                tint = color,
            )
            Spacer(Modifier.width(6.dp))
            // The endonym is shown untranslated, so the current language is readable in any UI
            // language.
            Text(
                state.language.endonym,
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                imageVector = Icons.Filled.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = color,
            )
        }
        // Each item closes the menu before calling select.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            AppLanguage.entries.forEach { lang ->
                DropdownMenuItem(
                    text = {
                        Text(
                            lang.endonym,
                            fontWeight = if (lang == state.language) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        open = false
                        state.select(lang)
                    },
                    modifier = Modifier.testTag("language-menu-${lang.code}"),
                    trailingIcon = {
                        if (lang == state.language) {
                            // Only the active language gets a check, matching its bold label.
                            Icon(imageVector = Icons.Filled.Check, contentDescription = null)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Language picker for the account. Choosing a language both reports it via
 * [onSelected] and switches the app UI immediately through [LanguageState].
 * Chip labels are endonyms so they stay readable regardless of the current UI
 * language.
 */
@Composable
fun AccountLanguageField(
    selected: AppLanguage,
    onSelected: (AppLanguage) -> Unit,
    modifier: Modifier = Modifier,
) {
    // selected is the caller's account value and can differ from state.language, the interface
    // language.
    val state = LocalLanguage.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("Langue du compte"), style = MaterialTheme.typography.labelMedium)
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // onSelected is always called; state.select runs only when the interface language
            // differs, which avoids saving and notifying again.
            AppLanguage.entries.forEach { lang ->
                FilterChip(
                    selected = selected == lang,
                    onClick = {
                        onSelected(lang)
                        // Switch the app UI to the chosen language as well.
                        if (state.language != lang) state.select(lang)
                    },
                    label = { Text(lang.endonym, maxLines = 1) },
                    modifier = Modifier.testTag("account-language-${lang.code}"),
                    leadingIcon = if (selected == lang) {
                        { Icon(imageVector = Icons.Filled.Check, contentDescription = null) }
                    } else null,
                )
            }
        }
        // Hint below the chips, translated like the heading.
        Text(
            tr("Vous pourrez la modifier plus tard depuis le menu."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}
