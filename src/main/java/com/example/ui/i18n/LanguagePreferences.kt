package com.example.ui.i18n

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

class LanguagePreferences(context: Context) {
	private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("kawar_ui_language", Context.MODE_PRIVATE)

	/**
	 * An explicit choice wins over the server default, which wins over French; any unsupported
	 * stored code still resolves to French.
	 */
	fun read(): AppLanguage = AppLanguage.fromCode(preferences.getString(KEY_LANGUAGE, preferences.getString(KEY_SERVER_DEFAULT, "fr")))

	/** True once a language has been explicitly saved via [save]. */
	fun hasUserChoice(): Boolean = preferences.contains(KEY_LANGUAGE)

	/** Stores the server-provided default language, only while no explicit
	 *  choice exists and only when it differs from the stored default. */
	fun saveServerDefault(code: String) {
		if (!AppLanguage.isSupported(code) || hasUserChoice()) return
		// Skips rewriting and re-emitting when the server sends the default already stored.
		if (preferences.getString(KEY_SERVER_DEFAULT, "") == code) return
		preferences.edit().putString(KEY_SERVER_DEFAULT, code).apply()
		changes.value = AppLanguage.fromCode(code)
	}

	fun save(language: AppLanguage) {
		preferences.edit().putString(KEY_LANGUAGE, language.code).apply()
		changes.value = language
	}

	companion object {
		private const val KEY_LANGUAGE = "language"
		private const val KEY_SERVER_DEFAULT = "server_default"
		/**
		 * Shared across instances; null until the first save or server default in this process, so
		 * readers must treat null as "no change yet".
		 */
		internal val changes = MutableStateFlow<AppLanguage?>(null)
	}
}
