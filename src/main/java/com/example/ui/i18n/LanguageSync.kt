package com.example.ui.i18n

/**
 * Volatile so a callback set on one thread is seen by the thread that picks the language.
 */
object LanguageSync {
	/** Callback invoked when the user explicitly picks an interface language. */
	@Volatile
	var onUserChoice: ((AppLanguage) -> Unit)? = null
}
