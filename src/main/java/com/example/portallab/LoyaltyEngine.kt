package com.example.portallab

import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.RouterOsDateTime
import com.example.mikrotik.RouterTransport
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Fidélité MAC contrôlée.
 *
 * L'accumulation des achats vérifiés est suivie ICI, explicitement, et
 * chaque ticket bonus reçoit un préfixe `kawar-bonus|` dans son commentaire pour
 * qu'il ne soit jamais compté comme un achat (anti-récursion).
 */
object LoyaltyEngine {

    const val PREFIX = "kawar-bonus|"

    /**
     * @property mac MAC normalisée en majuscules.
     * @property purchases achats vérifiés dans la fenêtre.
     * @property earned tickets bonus que ces achats devraient donner à ce jour.
     * @property alreadyIssued tickets bonus déjà remis dans la fenêtre.
     * @property issuedToday tickets bonus déjà remis aujourd'hui.
     * @property due tickets à remettre maintenant, plafond quotidien déjà appliqué.
     */
    data class Candidate(
        val mac: String,
        val purchases: Int,
        val earned: Int,
        val alreadyIssued: Int,
        val issuedToday: Int,
        val due: Int,
    )

    /**
     * @property code code remis au client.
     * @property mac MAC récompensée.
     * @property minutes durée accordée.
     * @property profile profil HotSpot utilisé.
     * @property day jour inscrit dans le commentaire (AAAAMMJJ, UTC).
     * @property confirmed le ticket a été relu sur le routeur avec son
     *   commentaire `kawar-bonus|` (preuve anti-récursion).
     */
    data class Issued(
        val code: String,
        val mac: String,
        val minutes: Int,
        val profile: String,
        val day: String,
        val confirmed: Boolean,
    )

    private val MAC = Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")

    /**
     * Days are cut in UTC, so the daily cap resets at UTC midnight, not local midnight.
     */
    private fun day(ts: Long): String =
        SimpleDateFormat("yyyyMMdd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ts))

    /**
     * MAC admissibles : achat(s) vérifié(s), prix non nul, hors tickets bonus.
     */
    fun candidates(
        sales: List<MikhmonScripts.SaleRecord>,
        bonusUsers: List<Map<String, String>>,
        rules: LabRules,
        now: Long,
    ): List<Candidate> {
        if (!rules.bonusEnabled) return emptyList()
        // Window length in milliseconds, e.g. 7 days is 604800000.
        val floor = now - rules.bonusWindowDays * 24L * 3600L * 1000L
        val byMac = sales.asSequence()
            .filter { MAC.matches(it.mac) && it.price > 0 }
            .filter { !it.user.startsWith("BN") }
            .mapNotNull { s ->
                RouterOsDateTime.timestamp("${s.date} ${s.time}")?.let { s to it }
            }
            .filter { (_, ts) -> ts in floor..now }
            .distinctBy { it.first.user }
            .groupingBy { it.first.mac.uppercase() }
            .eachCount()

        val issued = bonusUsers.mapNotNull { u ->
            val c = u["comment"].orEmpty()
            if (!c.startsWith(PREFIX)) return@mapNotNull null
            // kawar-bonus|MAC|AAAAMMJJ|<seuil>x<minutes>m
            c.split("|").takeIf { it.size >= 4 }
        }
        val today = day(now)
        val cutoff = day(floor)

        return byMac.map { (mac, purchases) ->
            val history = issued.filter { it[1].equals(mac, true) && it[2] >= cutoff }
            // Integer division, e.g. 12 purchases with a threshold of 5 gives 2. A threshold of
            // zero throws ArithmeticException.
            val earned = purchases / rules.bonusThreshold
            val already = history.size
            val issuedToday = history.count { it[2] == today }
            val remainingDebt = (earned - already).coerceAtLeast(0)
            val remainingDay = (rules.bonusPerDay - issuedToday).coerceAtLeast(0)
            // due is the smaller of the unpaid debt and the daily room left. Example: earned 2,
            // already 1, issuedToday 1, bonusPerDay 1 gives due 0.
            Candidate(
                mac, purchases, earned, already, issuedToday,
                due = remainingDebt.coerceAtMost(remainingDay),
            )
        }.filter { it.earned > 0 }
            .sortedByDescending { it.due }
    }

    /**
     * 31 characters, leaving out I, L, O, 0 and 1.
     */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** Code bonus distinct du ticket de vente (`BN` + 6). */
    fun code(random: SecureRandom = SecureRandom()): String = buildString {
        append("BN")
        repeat(6) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    /**
     * Crée les tickets bonus pour les MAC données.
     */
    suspend fun issue(
        router: RouterTransport,
        due: List<Candidate>,
        rules: LabRules,
        now: Long,
        random: SecureRandom = SecureRandom(),
    ): List<Issued> {
        // Checked before any loop, so a blank profile creates no ticket at all.
        require(rules.bonusProfile.isNotBlank()) { "Choisissez le profil HotSpot du ticket bonus." }
        val out = mutableListOf<Issued>()
        val today = day(now)
        for (c in due) {
            repeat(c.due) {
                val code = code(random)
                // Mot de passe identique au code.
                router.executeCommand(
                    "/ip/hotspot/user/add",
                    mapOf(
                        "name" to code,
                        "password" to code,
                        "profile" to rules.bonusProfile,
                        "limit-uptime" to "${rules.bonusMinutes}m",
                        "mac-address" to c.mac,
                        "comment" to "$PREFIX${c.mac}|$today|${rules.bonusThreshold}x${rules.bonusMinutes}m",
                    ),
                ).getOrThrow()
                // Preuve : le ticket doit être relu avec son commentaire.
                val seen = router.executeCommand(
                    "/ip/hotspot/user/print",
                    mapOf(".proplist" to "name,comment"),
                    listOf("name=$code"),
                ).getOrNull()
                // A failed or empty readback gives confirmed false instead of throwing.
                val confirmed = seen?.any { it["comment"]?.startsWith(PREFIX) == true } ?: false
                out += Issued(code, c.mac, rules.bonusMinutes, rules.bonusProfile, today, confirmed)
            }
        }
        return out
    }

    /** Tickets bonus déjà émis (lecture seule). */
    suspend fun bonusUsers(router: RouterTransport, profile: String): List<Map<String, String>> =
        router.executeCommand(
            "/ip/hotspot/user/print",
            mapOf(".proplist" to "name,comment,uptime,mac-address,profile"),
            listOf("profile=$profile"),
        ).getOrThrow().filter { it["comment"]?.startsWith(PREFIX) == true }
}
