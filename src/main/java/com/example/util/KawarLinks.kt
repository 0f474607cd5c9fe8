/*
 * Holds the app's external link targets and opens http or https links in another app, reporting
 * each failure with a short French toast instead of throwing.
 */
package com.example.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object KawarLinks {
    const val KAWAR_PORTAIL = "https://portal.lumen.example"
    const val SUPPORT_WHATSAPP = "22790000000"
    val socials = listOf(
        SocialLink("whatsapp", "WhatsApp", "Groupe LUMEN NET", "https://chat.whatsapp.com/ExampleInviteCode", 0xFF25D366),
        SocialLink("facebook", "Facebook", "Page LUMEN NET", "https://www.facebook.com/share/ExamplePage/", 0xFF1877F2),
        SocialLink("tiktok", "TikTok", "@lumennet", "https://www.tiktok.com/@lumennet", 0xFFFE2C55),
        SocialLink("youtube", "YouTube", "@lumen-net", "https://www.youtube.com/@lumen-net", 0xFFFF0000)
    )

    fun getSupportWhatsApp(): String = "https://wa.me/$SUPPORT_WHATSAPP"

    /**
     * Uri.encode percent-encodes the message, so spaces, & or ? in it stay inside the text
     * parameter.
     */
    fun supportWhatsApp(message: String): String =
        "https://wa.me/$SUPPORT_WHATSAPP?text=${Uri.encode(message)}"

    /**
     * Returns true once an activity has been started. Uri.scheme is compared case-sensitively, so
     * only lowercase http and https pass.
     */
    fun open(context: Context, url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri == null || uri.scheme !in setOf("https", "http")) {
            Toast.makeText(context, "Lien invalide.", Toast.LENGTH_SHORT).show()
            return false
        }
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            try {
                context.startActivity(Intent.createChooser(intent, "Ouvrir avec").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (_: Exception) {
                Toast.makeText(context, "Aucune application ne peut ouvrir ce lien.", Toast.LENGTH_LONG).show()
                false
            }
        } catch (_: SecurityException) {
            Toast.makeText(context, "Ouverture du lien refusée par le téléphone.", Toast.LENGTH_LONG).show()
            false
        }
    }
}
