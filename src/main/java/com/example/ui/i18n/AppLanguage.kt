package com.example.ui.i18n

enum class AppLanguage(val code: String, val endonym: String, val rtl: Boolean = false) {
	FRENCH("fr", "Français"),
	ENGLISH("en", "English"),
	HAUSA("ha", "Hausa"),
	ARABIC("ar", "العربية", rtl = true);

	companion object {
		/**
		 * Unknown or null codes fall back to French, so the result is never null.
		 */
		fun fromCode(code: String?): AppLanguage = entries.firstOrNull { it.code == code } ?: FRENCH

		fun isSupported(code: String?): Boolean = entries.any { it.code == code }
	}
}
