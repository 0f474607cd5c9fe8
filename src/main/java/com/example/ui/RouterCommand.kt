package com.example.ui

import com.example.mikrotik.RouterOsApi
import com.example.mikrotik.RouterOsTime
import com.example.mikrotik.RouterReadPolicy
import java.util.UUID
import org.json.JSONObject

internal suspend fun KawarViewModel.routerCommand(api: RouterOsApi, path: String, params: Map<String, String>, queries: List<String> = emptyList()): Result<List<Map<String, String>>> {
    // Reads go straight to the router; writes are queued locally and sent through the outbox.
    if (RouterReadPolicy.isRead(path, params)) return api.executeCommand(path, params, queries)
    return runCatching {
        val engine = dataEngine ?: error("Routeur non connecté.")
        // The caller's api must be the active connection, so the job runs on the router the
        // engine's scope belongs to.
        check(activeApi === api)
        val p = params.toMutableMap()
        if (path == "/ip/hotspot/user/set" && p.containsKey("comment")) {
            val current = api.executeCommand(
                "/ip/hotspot/user/print",
                mapOf("from" to p.getValue(".id"), ".proplist" to ".id,comment,uptime")
            ).getOrThrow().single()
            // The comment may only change on a ticket that was never used and carries no "|FL=" marker.
            val unused = current["uptime"] in setOf("0s", "0", "00:00:00") &&
                !current["comment"].orEmpty().contains("|FL=")
            check(unused || p["comment"] == current["comment"]) { "Le commentaire d'un ticket déjà utilisé est protégé. Aucune modification envoyée." }
        }
        if (p.containsKey("limit-uptime")) {
            // A null encoding drops the key, so no limit-uptime value is sent at all.
            val encoded = RouterOsTime.optional(p.getValue("limit-uptime"))
            if (encoded == null) p.remove("limit-uptime") else p["limit-uptime"] = encoded
        }
        // The job is enqueued before the backup and the send, so the backup can be keyed by
        // job.id.
        val job = localRouterStore.enqueue(engine.scope, UUID.randomUUID().toString(), path, p)
        if (path == "/ip/hotspot/user/profile/set" && p.containsKey("on-login")) {
            // Keep the current profile so the change can be rolled back.
            val profile = api.executeCommand(
                "/ip/hotspot/user/profile/print",
                mapOf("from" to p.getValue(".id"), ".proplist" to ".id,name,on-login,on-logout")
            ).getOrThrow().single()
            // Stored under the job id so a rollback can find the profile as it was before this
            // job.
            localRouterStore.put(engine.scope, "profile-backup", job.id, JSONObject(profile))
        }
        val result = outbox.run(api, job).getOrThrow()
        // Runs only when the send succeeded, since getOrThrow aborts on failure.
        engine.invalidate()
        result
    }
}
