/*
 * Tests UiDictionary, which maps French source text to the chosen AppLanguage. It also tests
 * LanguagePreferences, which combines a server default with the user's own choice. With no saved
 * choice, a read follows a recognized server default and stays French otherwise. Once the user
 * saves a language, later server defaults no longer change it.
 */
package com.example.ui.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiDictionaryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // The change flow is process-wide: leave no language behind for the next test class.
    @After
    fun resetSyncedLanguage() {
        LanguagePreferences.changes.value = null
    }

    @Test
    fun textWithoutTranslationShowsTheFrenchSource() {
        // The packaged dictionary is empty: every language falls back to the French source.
        val dictionary = UiDictionary(ctx)
        assertEquals("Accueil", dictionary.translate("Accueil", AppLanguage.FRENCH))
        assertEquals("Actif sur hEX-Boutique", dictionary.translate("Actif sur hEX-Boutique", AppLanguage.ENGLISH))
    }

    @Test
    fun userChoiceWinsOverTheServerDefault() {
        val prefs = LanguagePreferences(ctx)
        // With no saved choice and no server default, the language is French.
        assertEquals(AppLanguage.FRENCH, prefs.read())
        prefs.saveServerDefault("xx")
        // An unrecognized server code is ignored.
        assertEquals(AppLanguage.FRENCH, prefs.read())
        prefs.saveServerDefault("en")
        assertEquals(AppLanguage.ENGLISH, prefs.read())
        prefs.save(AppLanguage.ARABIC)
        prefs.saveServerDefault("ha")
        // A fresh LanguagePreferences instance reads the same choice, so the choice is stored and
        // not only held in memory.
        assertEquals(AppLanguage.ARABIC, LanguagePreferences(ctx).read())
    }
}
