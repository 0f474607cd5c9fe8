/*
 * Decides whether the app may be used, either from a local free trial and paid period kept in
 * SharedPreferences or, when CentralRepository.enabled is set, from a server snapshot passed to
 * applyCentral. A single shared instance publishes the result through the status StateFlow.
 * calculateStatus derives the local state from stored timestamps and the clock: a paid period
 * wins, then the trial, otherwise expired. Key activation and admin grants push the paid end date
 * forward and then call refreshStatus. In central mode the local methods return early, so only
 * applyCentral changes the published status.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gère la période d'essai gratuite de 3 jours (72 heures) et les périodes d'abonnement payantes.
 * Tarifs définis :
 * - 1 routeur : 1 500 FCFA
 * - Multi-routeurs : 1 000 FCFA par routeur
 */
class SubscriptionManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The initializer runs before the init block, so on first launch no trial start is stored yet;
     * calculateStatus then defaults it to now and reports a full trial until init saves the
     * timestamp and recomputes.
     */
    private val _status = MutableStateFlow<SubscriptionStatus>(calculateStatus())
    val status: StateFlow<SubscriptionStatus> = _status.asStateFlow()

    companion object {
        // Volatile plus the synchronized re-check let concurrent first calls create exactly one
        // instance.
        @Volatile
        private var instance: SubscriptionManager? = null

        fun getInstance(context: Context): SubscriptionManager {
            return instance ?: synchronized(this) {
                // Only the first call's context is used, through its application context; later
                // callers' contexts are ignored.
                instance ?: SubscriptionManager(context.applicationContext).also { instance = it }
            }
        }

        private const val PREFS_NAME = "kawar_subscription_prefs"
        private const val KEY_TRIAL_START = "trial_start_time"
        private const val KEY_PAID_UNTIL = "paid_until_time"
        private const val KEY_LICENSED_ROUTERS = "licensed_routers"
        private const val KEY_ACTIVATION_KEY = "activation_key"

        // Durée de l'essai gratuit : 3 jours en millisecondes
        const val TRIAL_DURATION_MS = 3L * 24 * 60 * 60 * 1000
        // These are separate constants, so changing TRIAL_DURATION_MS (259,200,000 ms) does not
        // change this day count.
        const val TRIAL_DAYS = 3

        // Tarifs en FCFA
        const val PRICE_SINGLE_ROUTER_CFA = 1500
        const val PRICE_MULTI_ROUTER_PER_UNIT_CFA = 1000

        // Coordonnées du développeur
        const val DEVELOPER_NAME = "Jean Dupont"
        const val DEVELOPER_PHONE = "+22700000000"
        const val DEVELOPER_WHATSAPP = "+22700000000"
    }

    init {
        // Initialisation de la date de début d'essai au premier démarrage
        if (!prefs.contains(KEY_TRIAL_START)) {
            val now = System.currentTimeMillis()
            // The contains check means the trial start is written once and later launches keep
            // counting from it; apply() updates the in-memory value at once, so the refreshStatus
            // below already sees it.
            prefs.edit().putLong(KEY_TRIAL_START, now).apply()
        }
        refreshStatus()
    }

    /**
     * LifetimeAdmin is set without touching prefs, so any later call with the default false, such
     * as the one after key activation, replaces it with the computed status.
     */
    fun refreshStatus(isSuperAdmin: Boolean = false) {
        if (CentralRepository.enabled) return
        if (isSuperAdmin) {
            _status.value = SubscriptionStatus.LifetimeAdmin
            return
        }
        _status.value = calculateStatus()
    }

    fun isAccessAllowed(isSuperAdmin: Boolean = false): Boolean {
        // In central mode the answer comes from the status last set by applyCentral, and
        // LifetimeAdmin is not accepted here.
        if (CentralRepository.enabled) {
            return _status.value is SubscriptionStatus.TrialActive || _status.value is SubscriptionStatus.PaidActive
        }
        if (isSuperAdmin) return true
        // Local mode recomputes from prefs and the current time, so an expiry is detected even if
        // the published status has not been refreshed.
        val currentStatus = calculateStatus()
        return when (currentStatus) {
            is SubscriptionStatus.TrialActive -> true
            is SubscriptionStatus.PaidActive -> true
            is SubscriptionStatus.LifetimeAdmin -> true
            is SubscriptionStatus.Expired -> false
        }
    }

    private fun calculateStatus(): SubscriptionStatus {
        val now = System.currentTimeMillis()
        val paidUntil = prefs.getLong(KEY_PAID_UNTIL, 0L)
        // With no stored value the router count defaults to 1.
        val routers = prefs.getInt(KEY_LICENSED_ROUTERS, 1)

        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        // 1. Vérification s'il y a un abonnement payant actif
        if (paidUntil > now) {
            // A paid period in force takes precedence, even if the trial has not ended yet.
            val remaining = paidUntil - now
            val formatted = formatRemaining(remaining)
            val endDateFormatted = sdf.format(Date(paidUntil))
            return SubscriptionStatus.PaidActive(
                remainingMillis = remaining,
                formattedRemaining = formatted,
                endDateFormatted = endDateFormatted,
                licensedRouters = routers
            )
        }

        // 2. Vérification de l'essai gratuit de 3 jours
        val trialStart = prefs.getLong(KEY_TRIAL_START, now)
        // If no trial start is stored the start is taken as now, giving the full trial length.
        val trialEnd = trialStart + TRIAL_DURATION_MS

        if (now < trialEnd) {
            val remaining = trialEnd - now
            val formatted = formatRemaining(remaining)
            val endDateFormatted = sdf.format(Date(trialEnd))
            return SubscriptionStatus.TrialActive(
                remainingMillis = remaining,
                formattedRemaining = formatted,
                endDateFormatted = endDateFormatted
            )
        }

        // 3. Abonnement ou essai gratuit expiré
        val wasTrialOnly = (paidUntil <= 0L)
        // A paid end date of 0 means no paid period was ever recorded, so the expiry date shown is
        // the trial end; otherwise it is the stored paid end.
        val expiredSince = if (wasTrialOnly) trialEnd else paidUntil
        val expiredSinceFormatted = sdf.format(Date(expiredSince))
        return SubscriptionStatus.Expired(
            wasTrial = wasTrialOnly,
            expiredSinceFormatted = expiredSinceFormatted
        )
    }

    private fun formatRemaining(millis: Long): String {
        // Example: 200,000,000 ms gives 200,000 s, which is 2 days, 7 h and 33 min, shown as "2 j
        // 7 h 33 min"; negative input is clamped to "0 min".
        val totalSeconds = (millis / 1000).coerceAtLeast(0)
        val days = totalSeconds / (24 * 3600)
        val hours = (totalSeconds % (24 * 3600)) / 3600
        val minutes = (totalSeconds % 3600) / 60

        return when {
            days > 0 -> "$days j $hours h $minutes min"
            hours > 0 -> "$hours h $minutes min"
            else -> "$minutes min"
        }
    }

    /**
     * Valide la clé d'activation et met à jour la période payée.
     */
    fun activateSubscriptionWithKey(rawKey: String): Result<String> {
        if (CentralRepository.enabled) {
            return Result.failure(IllegalStateException("Les abonnements sont activés uniquement après validation du paiement dans l'administration."))
        }
        // Trimming and uppercasing with Locale.US lets key matching ignore case and surrounding
        // spaces regardless of the device language.
        val key = rawKey.trim().uppercase(Locale.US)

        if (key.isBlank()) {
            return Result.failure(Exception("Veuillez saisir une clé d'activation"))
        }

        val now = System.currentTimeMillis()
        // Starting from the later of now and the stored end adds time on top of a running
        // subscription, while an expired one restarts from now.
        val currentPaid = prefs.getLong(KEY_PAID_UNTIL, 0L).coerceAtLeast(now)

        val days: Int
        val addedRouters: Int

        // The first matching branch wins, so duration is decided before router count; for example
        // a key containing both "3M" and "5M" gives 90 days with 5 routers.
        when {
            // VIP : 1 an et 10 routeurs
            key == "JEAN-VIP" || key == "JEAN-MASTER" -> {
                days = 365
                addedRouters = 10
            }
            // Abonnement annuel
            key.contains("1Y") || key.contains("YEAR") -> {
                days = 365
                addedRouters = if (key.contains("5M")) 5 else 1
            }
            key.contains("6M") -> {
                days = 180
                addedRouters = if (key.contains("5M")) 5 else 1
            }
            key.contains("3M") -> {
                days = 90
                addedRouters = if (key.contains("5M")) 5 else 1
            }
            // Mensuel multi-routeurs (1 Mois)
            key.contains("5M") || key.contains("MULTI") -> {
                days = 30
                addedRouters = 5
            }
            // Abonnement simple mensuel ou préfixe KW
            key.contains("1M") || key.startsWith("KW-") || key.startsWith("JEAN-") || isValidMasterKey(key) -> {
                days = 30
                addedRouters = 1
            }
            else -> {
                // Clé invalide
                return Result.failure(Exception("Clé d'activation invalide. Veuillez contacter Jean Dupont (+227 00 00 00 00) sur WhatsApp pour obtenir votre code."))
            }
        }

        // days is Int but the Long literal makes the product Long; 365 days adds 31,536,000,000
        // ms.
        val newPaidUntil = currentPaid + days * 86400000L
        // The router count is overwritten with this key's value, not added to the stored one.
        prefs.edit()
            .putLong(KEY_PAID_UNTIL, newPaidUntil)
            .putInt(KEY_LICENSED_ROUTERS, addedRouters)
            .putString(KEY_ACTIVATION_KEY, key)
            .apply()

        refreshStatus()
        val routerText = if (addedRouters >= 5) "$addedRouters routeurs MikroTik" else "1 routeur MikroTik"
        return Result.success("Abonnement activé avec succès pour $days jours ($routerText) !")
    }

    /**
     * Permet à l'administrateur d'accorder un abonnement direct.
     */
    fun grantAdminSubscription(months: Int, routers: Int) {
        if (CentralRepository.enabled) return
        val now = System.currentTimeMillis()
        val currentPaid = prefs.getLong(KEY_PAID_UNTIL, 0L).coerceAtLeast(now)
        // A month counts as 30 days, so 12 months adds 360 days; toLong() keeps the multiplication
        // from overflowing Int.
        val durationMillis = months.toLong() * 30 * 24 * 60 * 60 * 1000

        prefs.edit()
            .putLong(KEY_PAID_UNTIL, currentPaid + durationMillis)
            .putInt(KEY_LICENSED_ROUTERS, routers)
            .apply()
        refreshStatus()
    }

    private fun isValidMasterKey(key: String): Boolean {
        val cleanKey = key.replace("-", "")
        // The length check runs after dashes are removed, so "KW-12345" counts as 7 characters and
        // fails.
        return cleanKey.length >= 8 && cleanKey.startsWith("KW")
    }

    fun applyCentral(snapshot: CentralSnapshot?) {
        val rawEndsAt = snapshot?.rights?.optLong("endsAt") ?: 0L
        // Remaining time is measured against the snapshot's estimated server time rather than the
        // device clock, and a null snapshot gives 0.
        val remaining = (rawEndsAt - (snapshot?.estimatedServerTime ?: 0L)).coerceAtLeast(0L)
        val endDate = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(rawEndsAt))
        // An active snapshot whose remaining time has reached 0 is reported as expired.
        _status.value = if (snapshot?.active == true && remaining != 0L) {
            val formatted = formatRemaining(remaining)
            if (snapshot.rights?.optString("kind") == "paid") {
                SubscriptionStatus.PaidActive(remaining, formatted, endDate, snapshot.rights.optInt("routerLimit"))
            } else {
                SubscriptionStatus.TrialActive(remaining, formatted, endDate)
            }
        } else {
            // wasTrial is true unless the rights kind is "paid", which includes a null snapshot.
            SubscriptionStatus.Expired(wasTrial = snapshot?.rights?.optString("kind") != "paid", expiredSinceFormatted = endDate)
        }
    }
}
