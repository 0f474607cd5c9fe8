/*
 * Value carried by LocalLanguage; its defaults are French, no dictionary and a select that does
 * nothing.
 */
package com.example.ui.i18n

internal data class LanguageState(
    val language: AppLanguage = AppLanguage.FRENCH,
    val dictionary: UiDictionary? = null,
    val select: (AppLanguage) -> Unit = {},
)
