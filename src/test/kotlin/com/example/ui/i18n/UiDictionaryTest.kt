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
    fun packagedDictionaryTranslatesAndFallsBackToTheFrenchSource() {
        val dictionary = UiDictionary(ctx)
        assertEquals("Home", dictionary.translate("Accueil", AppLanguage.ENGLISH))
        assertEquals("الرئيسية", dictionary.translate("Accueil", AppLanguage.ARABIC))
        assertEquals("Accueil", dictionary.translate("Accueil", AppLanguage.FRENCH))
        // No Hausa entry, and text the dictionary does not hold: the French source is shown.
        assertEquals("Routeurs", dictionary.translate("Routeurs", AppLanguage.HAUSA))
        assertEquals("Texte inconnu", dictionary.translate("Texte inconnu", AppLanguage.ENGLISH))
        // "{}" templates carry the variable part over.
        assertEquals("Active on hEX-Boutique", dictionary.translate("Actif sur hEX-Boutique", AppLanguage.ENGLISH))
    }

    @Test
    fun userChoiceWinsOverTheServerDefault() {
        val prefs = LanguagePreferences(ctx)
        assertEquals(AppLanguage.FRENCH, prefs.read())
        prefs.saveServerDefault("xx")
        assertEquals(AppLanguage.FRENCH, prefs.read())
        prefs.saveServerDefault("en")
        assertEquals(AppLanguage.ENGLISH, prefs.read())
        prefs.save(AppLanguage.ARABIC)
        prefs.saveServerDefault("ha")
        assertEquals(AppLanguage.ARABIC, LanguagePreferences(ctx).read())
    }
}
