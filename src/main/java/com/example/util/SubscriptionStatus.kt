package com.example.util

sealed class SubscriptionStatus {
    /**
     * L'utilisateur est en période d'essai gratuite de 3 jours.
     * @param remainingMillis Temps restant en millisecondes
     * @param formattedRemaining Format lisible (ex: "2 j 14 h 30 min")
     * @param endDateFormatted Date de fin formatée (ex: "28/07/2026 14:30")
     */
    data class TrialActive(
        val remainingMillis: Long,
        val formattedRemaining: String,
        val endDateFormatted: String
    ) : SubscriptionStatus()

    /**
     * L'utilisateur a un abonnement actif (payé ou par clé d'accès).
     * @param remainingMillis Temps restant en millisecondes
     * @param formattedRemaining Format lisible (ex: "25 j 8 h 0 min")
     * @param endDateFormatted Date de fin formatée
     * @param licensedRouters Nombre de routeurs autorisés
     */
    data class PaidActive(
        val remainingMillis: Long,
        val formattedRemaining: String,
        val endDateFormatted: String,
        val licensedRouters: Int
    ) : SubscriptionStatus()

    /**
     * L'abonnement ou l'essai gratuit est expiré.
     * @param wasTrial True si l'essai gratuit seul a expiré, False si un abonnement payé a expiré
     * @param expiredSinceFormatted Date d'expiration formatée
     */
    data class Expired(
        val wasTrial: Boolean,
        val expiredSinceFormatted: String
    ) : SubscriptionStatus()

    /**
     * Statut spécial réservé au super administrateur.
     * Accès illimité sans aucune restriction de temps.
     */
    object LifetimeAdmin : SubscriptionStatus()
}
