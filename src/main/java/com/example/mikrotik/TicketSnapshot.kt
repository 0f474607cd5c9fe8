package com.example.mikrotik

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sauvegarde / restauration des tickets du hotspot MikroTik (profils +
 * comptes hotspot), mémorisés PAR ROUTEUR.
 *
 * Restauration NON destructive : on AJOUTE les éléments absents, on ne
 * touche pas à ce qui existe déjà (un compte déjà présent est conservé tel quel).
 */
object TicketSnapshot {

    const val PROFILE_PROPS = ".id,name,rate-limit,shared-users,session-timeout,idle-timeout,keepalive-timeout,status-autorefresh,add-mac-cookie,mac-cookie-timeout,on-login,on-logout"
    const val USER_PROPS = ".id,name,password,profile,limit-uptime,limit-bytes-total,uptime,bytes-in,bytes-out,comment,disabled,server,mac-address,email"

    /**
     * ".id" is excluded because it belongs to the source router. The other names give the order in
     * which profile fields are pushed.
     */
    private val profileKeys: List<String> = PROFILE_PROPS.split(",").filter { it != ".id" }

    data class Snapshot(
        val router: String,
        val version: String,
        val takenAt: Long,
        val profiles: List<Map<String, String>>,
        val users: List<Map<String, String>>,
    ) {
        /** Sérialise vers un objet JSON. */
        fun toJson(): JSONObject = JSONObject()
            .put("v", 1)
            .put("router", router)
            .put("version", version)
            .put("takenAt", takenAt)
            .put("profiles", JSONArray(profiles.map { JSONObject(it as Map<*, *>) }))
            .put("users", JSONArray(users.map { JSONObject(it as Map<*, *>) }))

        companion object {
            private fun JSONArray.rows(): List<Map<String, String>> =
                (0 until length()).map { i ->
                    getJSONObject(i).keys().asSequence().associateWith { getJSONObject(i).getString(it) }
                }

            /** Reconstruit une sauvegarde depuis son JSON. */
            fun fromJson(o: JSONObject): Snapshot = Snapshot(
                router = o.getString("router"),
                version = o.optString("version"),
                takenAt = o.getLong("takenAt"),
                profiles = o.getJSONArray("profiles").rows(),
                users = o.getJSONArray("users").rows(),
            )
        }
    }

    /**
     * Lit les profils + tous les comptes hotspot du routeur. N'ÉCRIT RIEN : c'est
     * l'appelant qui décide de la persistance. [now] = horodatage de la sauvegarde.
     */
    suspend fun capture(api: RouterOsApi, router: String, version: String, now: Long): Snapshot {
        val prof = api.executeCommand("/ip/hotspot/user/profile/print", mapOf(".proplist" to PROFILE_PROPS)).getOrThrow()
        val users = mutableListOf<Map<String, String>>()
        api.streamRows("/ip/hotspot/user/print", mapOf(".proplist" to USER_PROPS)) { batch ->
            users += batch
        }.getOrThrow()
        return Snapshot(
            router = router,
            version = version,
            takenAt = now,
            profiles = prof.map { it - ".id" },
            users = users.map { it - ".id" },
        )
    }

    /** Payload d'ajout d'un profil (champs présents et non vides). */
    fun profilePayload(p: Map<String, String>): Map<String, String> =
        profileKeys.mapNotNull { k -> p[k]?.takeIf { it.isNotBlank() }?.let { k to it } }.toMap()

    /**
     * Payload d'ajout d'un compte, normalisé : (a) `limit-uptime` est diminué de
     * l'`uptime` déjà écoulé, (b) `limit-bytes-total` est diminué des octets déjà
     * consommés. Si un quota de temps ou de volume se trouve ÉPUISÉ, le compte est
     * recréé désactivé.
     */
    fun userPayload(u: Map<String, String>, knownServers: Set<String>): Map<String, String> {
        val m = mutableMapOf<String, String>()
        m["name"] = u["name"].orEmpty()
        // Mot de passe conservé tel quel, vide y compris. Le champ n'est remis
        // que s'il était défini.
        u["password"]?.let { m["password"] = it }
        u["profile"]?.takeIf { it.isNotBlank() }?.let { m["profile"] = it }

        // Temps / volume déjà consommés : on recale les quotas restants.
        val consumedUptime = RouterOsTime.seconds(u["uptime"].orEmpty()) ?: 0L
        // The consumed volume is bytes-in plus bytes-out. A missing or unparsable counter counts
        // as 0. Example: 300 in and 200 out against a limit of 1000 leaves 500.
        val consumedBytes = (u["bytes-in"]?.toLongOrNull() ?: 0L) + (u["bytes-out"]?.toLongOrNull() ?: 0L)

        var exhausted = false

        RouterOsTime.seconds(u["limit-uptime"].orEmpty())?.takeIf { it > 0L }?.let { lu ->
            val remaining = lu - consumedUptime
            // Example: limit-uptime 1h (3600 s) with uptime 40m (2400 s) gives "1200s". When the
            // used time reaches or passes the limit, no limit is written and the account is marked
            // exhausted.
            if (remaining <= 0L) exhausted = true else m["limit-uptime"] = "${remaining}s"
        }
        // A limit of zero or less, or one that does not parse, counts as no limit, so the field is
        // left out and exhaustion is never set from it.
        u["limit-bytes-total"]?.toLongOrNull()?.takeIf { it > 0L }?.let { ltb ->
            val remaining = ltb - consumedBytes
            if (remaining <= 0L) exhausted = true else m["limit-bytes-total"] = remaining.toString()
        }

        // Champs facultatifs, recréés seulement s'ils sont renseignés.
        u["comment"]?.takeIf { it.isNotBlank() }?.let { m["comment"] = it }
        // Les valeurs VIDES ou « 00:00:00:00:00:00 » ne sont pas poussées.
        u["mac-address"]?.takeIf { it.isNotBlank() && it != "00:00:00:00:00:00" }
            ?.let { m["mac-address"] = it }
        // Le `server` n'est repris que s'il désigne un portail EXISTANT sur la box
        // cible (et n'est pas `all`) — sinon on laisse la box choisir.
        u["email"]?.takeIf { it.isNotBlank() }?.let { m["email"] = it }
        u["server"]?.takeIf {
            it.isNotBlank() && it != "all" && knownServers.contains(it)
        }?.let { m["server"] = it }

        // Compte épuisé : recréé mais DÉSACTIVÉ.
        val disabled = exhausted || u["disabled"] == "true" || u["disabled"] == "yes"
        m["disabled"] = if (disabled) "yes" else "no"
        return m
    }

    /** Indicateur de restauration pour l'UI. */
    data class RestoreResult(val profilesAdded: Int, val usersAdded: Int, val alreadyThere: Int, val failed: Int)

    /**
     * Restore NON destructif : on AJOUTE les profils puis les comptes (par NOM)
     * absents de la box. Un compte déjà présent (même nom) est laissé intact
     * (ses compteurs conservés). [progress] reçoit un libellé court pour l'UI.
     */
    suspend fun restore(api: RouterOsApi, snapshot: Snapshot, progress: (String) -> Unit = {}): RestoreResult {
        var profilesAdded = 0
        // Only names are read, because this set is used only for the by-name test that skips
        // profiles already present.
        val curProfiles = api.executeCommand("/ip/hotspot/user/profile/print", mapOf(".proplist" to "name")).getOrThrow().mapNotNull { it["name"] }.toSet()
        for (p in snapshot.profiles) {
            val name = p["name"] ?: continue
            if (name in curProfiles) continue
            progress("Profil « $name »…")
            // A failed profile add throws and stops the whole restore before any account is added,
            // so accounts never reference a profile that could not be created.
            api.executeCommand("/ip/hotspot/user/profile/add", profilePayload(p)).getOrThrow()
            profilesAdded++
        }

        // Serveurs (portails) existants AVANT le restore des comptes ; en cas
        // d'échec de lecture, aucun n'est considéré comme connu.
        val knownServers = api.executeCommand("/ip/hotspot/print", mapOf(".proplist" to "name"))
            .getOrNull().orEmpty().mapNotNull { it["name"] }.toSet()

        val cur = mutableSetOf<String>()
        // Noms des comptes déjà présents, lus en flux.
        api.streamRows("/ip/hotspot/user/print", mapOf(".proplist" to "name")) { batch -> cur += batch.mapNotNull { it["name"] } }.getOrThrow()
        val toAdd = snapshot.users.filter {
            // An account whose name is missing or blank is never recreated, and "default-trial" is
            // always left to the router.
            it["name"].orEmpty() !in cur && it["name"]?.isNotBlank() == true && it["name"] != "default-trial"
        }
        var usersAdded = 0
        var failed = 0
        if (toAdd.isNotEmpty()) {
            val payloads = toAdd.map { userPayload(it, knownServers) }
            // Each add failure is counted in the callback instead of stopping the batch. Only an
            // error from the call as a whole is rethrown.
            api.addHotspotUsers(payloads, { progress("Tickets : $usersAdded / ${toAdd.size}…") }) { _, res ->
                if (res.isSuccess) usersAdded++ else failed++
            }.getOrThrow()
        }
        // alreadyThere counts every skipped account, so it also includes those with a blank name
        // and "default-trial", not only names already on the router.
        return RestoreResult(profilesAdded, usersAdded, snapshot.users.size - toAdd.size, failed)
    }
}
