/*
 * Stores the server default language in LanguagePreferences, but ignores blank or whitespace-only
 * input and leaves the stored value untouched.
 */
package com.example

import android.content.Context
import com.example.ui.i18n.LanguagePreferences

internal suspend fun saveServerDefaultLanguage(
    serverDefaultLanguage: String,
    context: Context,
) {
    if (serverDefaultLanguage.isNotBlank()) {
        LanguagePreferences(context).saveServerDefault(serverDefaultLanguage)
    }
}
