/*
 * Stores the chosen palette's id under one preferences key and restores it through
 * KawarThemes.byId. select switches KawarThemes.current at once, before the write is queued with
 * apply().
 */
package com.example.ui.theme

import android.content.Context

object KawarThemeStore {
    private const val PREFS = "kawar_appearance"

    /** يُعيد السمة المحفوظة. */
    fun load(context: Context): KawarPalette {
        // When nothing has been saved yet, null is passed to byId unchanged.
        val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("theme", null)
        return KawarThemes.byId(id)
    }

    fun select(context: Context, palette: KawarPalette) {
        KawarThemes.current = palette
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("theme", palette.id).apply()
    }
}
