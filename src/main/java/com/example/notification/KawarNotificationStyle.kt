/*
 * Gives any NotificationCompat.Builder the shared brand look and returns the same builder for
 * further chaining. It sets the icons, accent colour, texts and expanded BigTextStyle. A label
 * derived from the channel key fills both the subtext and the summary.
 */
package com.example.notification

import android.content.Context
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat

import com.example.R

import java.util.Locale

/** Personnalisation graphique unifiée pour toutes les notifications Kawar Connect+. */
object KawarNotificationStyle {

    /**
     * Unknown keys return null, so callers fall back to their own default text.
     */
    private fun labelFor(channel: String): String? = when (channel) {
        "promo", "promos" -> "Offre"
        "billing" -> "Abonnement"
        "security" -> "Sécurité"
        "maintenance" -> "Maintenance"
        "update" -> "Mise à jour"
        "vpn" -> "VPN"
        "payment" -> "Paiement"
        else -> null
    }

    fun apply(
        context: Context,
        b: NotificationCompat.Builder,
        title: String,
        body: String,
        channel: String
    ): NotificationCompat.Builder {
        // A decode failure becomes null, and then no large icon is set.
        val large = runCatching {
            BitmapFactory.decodeResource(context.resources, R.drawable.kawar_brand_logo)
        }.getOrNull()

        b.setSmallIcon(R.drawable.ic_stat_kawar)
            .setColor(0xFF1E40AF.toInt())
            .setColorized(false)
            .setContentTitle(title)
            .setContentText(body)
            .setSubText(labelFor(channel.lowercase(Locale.ROOT)) ?: "KAWAR CONNECT+")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(body)
                    .setSummaryText("${labelFor(channel.lowercase(Locale.ROOT)) ?: "Information"} · s'efface après 24 h")
            )
        large?.let { b.setLargeIcon(it) }
        // This compares the raw channel, not the lowercased one. So "UPDATE" gets the label "Mise
        // à jour" but the MESSAGE category.
        b.setCategory(if (channel == "update") NotificationCompat.CATEGORY_RECOMMENDATION
            else NotificationCompat.CATEGORY_MESSAGE)
        return b
    }
}
