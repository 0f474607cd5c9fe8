package com.example.mikrotik

import kotlin.random.Random

/**
 * Pure, hardware-independent analysis/decision helpers.
 */
object RouterStability {

    const val MONITOR_MIN_SECONDS = 120

    data class HealthSample(
        val at: Long,            // epoch millis
        val uptimeS: Long,       // seconds since boot
        val freeMem: Long,
        val apiSessions: Int,    // active API sessions
    )

    // ── Monitoring interval ────────────────────────────────────────────────
    /** Between 00:03:00 and 00:03:39, derived from the profile name. */
    fun monitorInterval(profile: String): String {
        /**
         * 40 values, so seconds land in 180..219, i.e. 00:03:00 to 00:03:39 inclusive.
         */
        val span = (180..219).count()
        /**
         * floorMod keeps the result non-negative for negative hash codes; the same profile name
         * always maps to the same interval.
         */
        val secs = 180 + Math.floorMod(profile.hashCode(), span)
        return String.format("00:%02d:%02d", secs / 60, secs % 60)
    }

    // ── Backoff after an anomaly ───────────────────────────────────────────
    /** Delay in ms: escalating after a cut/timeout, long after a refusal, plus up to 20% jitter. */
    fun backoffMs(kind: String, failures: Int): Long {
        // Refusals wait the full 2 min regardless of the failure count; unknown kinds use 15 s on
        // the first failure and 60 s after.
        val base: Long = when (kind) {
            "refused" -> 120_000
            "cut", "timeout" -> when (failures) {
                1 -> 10_000
                2 -> 30_000
                3 -> 60_000
                else -> 120_000
            }
            else -> if (failures <= 1) 15_000 else 60_000
        }
        // Jitter adds 0 to just under 20% of base, e.g. a 30 s base yields 30 000 to 35 999 ms.
        val jitter = (base * Random.nextDouble(0.0, 0.2)).toLong()
        return base + jitter
    }

    // ── Too-short monitor intervals ────────────────────────────────────────
    /** Monitor-profile schedulers with an interval < 2 min (or an unreadable one is ignored). */
    fun tooFrequentMonitors(
        schedulers: List<Map<String, String>>,
    ): List<Map<String, String>> = schedulers.filter { m ->
        val c = m["comment"] ?: ""
        // An unparsable or missing interval becomes Long.MAX_VALUE, so it never counts as too
        // frequent.
        c.startsWith("Monitor Profile") &&
            (RouterOsTime.seconds(m["interval"] ?: "") ?: Long.MAX_VALUE) < 120
    }

    // ── Simple operational self-diagnosis ──────────────────────────────────
    /** First recognizable symptom of fatigue over a recent series, or null. */
    fun fatigue(history: List<HealthSample>): String? {
        if (history.isEmpty()) return null
        val last = history.last()
        val prev = history.dropLast(1).lastOrNull()

        // Recent reboot: uptime dropped across the two last samples.
        if (prev != null) {
            val elapsedS = (last.at - prev.at) / 1000
            val expectedUp = prev.uptimeS + elapsedS
            // Requires uptime to be both lower than before and over 6 min behind the expected
            // value (300 s plus 60 s slack), so clock skew between samples does not trigger it.
            if (last.uptimeS + 60 < expectedUp - 300 && last.uptimeS < prev.uptimeS) {
                return "Le routeur a redémarré depuis le dernier contrôle " +
                    "(en marche depuis ${last.uptimeS / 60} min)."
            }
        }

        // Falling free memory over the last hour.
        val recent = history.filter { it.at >= last.at - 3_600_000 }
        // Needs at least four samples within the hour, each strictly lower than the one before,
        // ending more than 20% below the first, e.g. 100 MB down to under 80 MB.
        if (recent.size >= 4 &&
            recent.zipWithNext().all { (a, b) -> b.freeMem < a.freeMem } &&
            recent.last().freeMem < recent.first().freeMem * 0.8
        ) {
            return "La mémoire libre du routeur baisse sans arrêt " +
                "(${recent.first().freeMem / 1048576} → ${last.freeMem / 1048576} Mo en 1 h)."
        }
        // Checked only when neither a reboot nor a memory decline was found; the first symptom
        // wins.
        if (last.apiSessions > 6) {
            return "${last.apiSessions} sessions API ouvertes sur le routeur " +
                "(d'autres applications ou des sessions bloquées)."
        }
        return null
    }
}
