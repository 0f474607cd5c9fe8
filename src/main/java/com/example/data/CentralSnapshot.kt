/*
 * Wraps one server JSON response with the monotonic time it arrived, plus an optional offline
 * license and clock, and answers entitlement questions from it. While the snapshot is not cached
 * and still inside the lease window, allows and allowsRouter read the server's entitlement object
 * and routers array. After that, or for a cached snapshot, they defer to the license, which must
 * raise no refusal for this uid and clock and must list the feature or router id.
 */
package com.example.data

import android.os.SystemClock
import org.json.JSONObject

data class CentralSnapshot(val json: JSONObject, val receivedAt: Long = SystemClock.elapsedRealtime(), val license: OfflineLicense? = null, val clock: OfflineClock? = null, val cached: Boolean = false) {
    val member: JSONObject get() = json.getJSONObject("member")
    val rights: JSONObject get() = json.getJSONObject("entitlement")
    val settings: JSONObject get() = json.getJSONObject("settings")
    val billing: JSONObject get() = json.optJSONObject("billing") ?: JSONObject()
    val uid: String get() = member.getString("uid")
    /**
     * For a cached snapshot the server's active flag is ignored, and access rests on the offline
     * license granting routerAccess.
     */
    val active: Boolean get() = if (cached) offlineAllows("routerAccess") else rights.optBoolean("active")

    // A fresh server response is trusted for LOCAL_LEASE_MS; after that the offline license decides.
    internal val leased: Boolean get() = !cached && SystemClock.elapsedRealtime() - receivedAt in 0 until LOCAL_LEASE_MS

    val offlineRefusal: String? get() {
        val value = license ?: return "Aucune licence hors ligne. Connectez-vous à Internet."
        // The uid read is wrapped so a response without a member object passes null instead of
        // throwing, and a missing clock yields its own refusal message.
        return value.refusal(runCatching { uid }.getOrNull(), clock ?: return "Horloge indisponible.")
    }
    val offlineUntil: Long? get() = license?.takeIf { offlineRefusal == null }?.offlineUntil
    private fun offlineAllows(feature: String) = offlineRefusal == null && license?.hasFeature(feature) == true
    /**
     * Adds the monotonic time elapsed since receipt, e.g. serverTime 1000000 received 2000 ms ago
     * gives 1002000, unaffected by wall-clock changes.
     */
    val estimatedServerTime: Long get() = json.getLong("serverTime") + (SystemClock.elapsedRealtime() - receivedAt)

    fun items(key: String): List<JSONObject> {
        val array = json.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun allows(feature: String): Boolean {
        if (leased) {
            // routerAccess needs only an active, unexpired entitlement; any other feature must
            // also be true in features, and a missing endsAt reads as 0 so it never passes.
            return rights.optBoolean("active") && rights.optLong("endsAt") > estimatedServerTime && (feature == "routerAccess" || rights.getJSONObject("features").optBoolean(feature))
        }
        return offlineAllows(feature)
    }

    fun allowsRouter(name: String): Boolean {
        if (!allows("routerAccess")) return false
        return if (leased) {
            items("routers").any { it.optString("id") == CentralRepository.routerId(name) && it.optBoolean("enabled") }
        } else {
            // Offline, the router must appear in the license's id list; there is no enabled flag
            // to check.
            license?.routerIds?.contains(CentralRepository.routerId(name)) == true
        }
    }

    companion object {
        const val LOCAL_LEASE_MS = 300_000L
    }
}
