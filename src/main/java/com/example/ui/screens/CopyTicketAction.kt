/*
 * Copies a user's name and password as plain text to the system clipboard.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class CopyTicketAction(
    private val u: Map<String, String>,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        // Missing name or password keys become empty strings, so the clip label and text are still
        // built.
        val userName: String = u["name"].orEmpty()
        val userPass: String = u["password"].orEmpty()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(
            "Ticket $userName",
            "Utilisateur: $userName\nMot de passe: $userPass"
        )
        clipboard.setPrimaryClip(clip)
    }
}
