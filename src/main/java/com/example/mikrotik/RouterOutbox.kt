/*
 * Sends queued router writes, mostly hotspot user adds, through a RouterTransport and records each
 * job's progress in RouterLocalStore as "sent", "confirmed" or "failed". A write whose outcome is
 * unknown is checked by reading the router back instead of being sent twice. runChunk handles up
 * to 100 adds at once and uses batch or acknowledged-id capabilities when the transport offers
 * them; run handles one job of any path. Both hold one mutex, so on the same outbox their store
 * updates never interleave. confirm and compatible decide whether a router row matches the
 * submitted payload before a job is confirmed.
 */
package com.example.mikrotik

import com.example.data.RouterJob
import com.example.data.RouterLocalStore
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class RouterOutbox(private val store: RouterLocalStore) {
    private val mutex = Mutex()

    /**
     * Returns one Result per input job, in input order; a job with no outcome gets an IOException,
     * meaning it is still queued. Jobs reached while canContinue returns false are skipped; a
     * false result before the batch send aborts the chunk.
     */
    suspend fun runChunk(api: RouterTransport, jobs: List<RouterJob>, canContinue: () -> Boolean = { true }): List<Result<List<Map<String, String>>>> = mutex.withLock {
        // Violations throw IllegalArgumentException outside the try, so they reach the caller
        // instead of becoming per-job failures.
        require(jobs.isNotEmpty() && jobs.size <= 100 && jobs.all { it.path == "/ip/hotspot/user/add" })
        // Names must be unique because router rows are matched back to jobs by name; two jobs with
        // one name would share one row.
        require(jobs.map { it.payload["name"] }.distinct().size == jobs.size)
        // Keyed by job id; later entries replace earlier ones, e.g. a write's IOException is
        // replaced by success when the read-back confirms it.
        val settled = LinkedHashMap<String, Result<List<Map<String, String>>>>()
        val pendingWrites = mutableListOf<RouterJob>()
        try {
            val batchApi = api as? RouterBatchTransport
            val acknowledged = api as? RouterAcknowledgedBatchTransport
            // With an acknowledging transport, only jobs already marked sent are looked up before writing.
            val lookupJobs = if (acknowledged == null) jobs else jobs.filter {
                it.status == "sent"
            }
            val pendingConfirmations = if (lookupJobs.isEmpty()) emptyMap() else lookupMany(api, lookupJobs).associateBy { it["name"] }
            jobs.forEach { queued ->
                val current = store.job(queued.scope, queued.id) ?: error("Opération locale introuvable.")
                if (!canContinue()) return@forEach
                when (current.status) {
                    "confirmed" -> { settled[current.id] = Result.success(emptyList()); return@forEach }
                    "failed" -> { settled[current.id] = Result.failure(IllegalStateException(current.response)); return@forEach }
                }
                // The user already exists on the router, so its row is checked against the payload
                // instead of writing; a mismatch marks the job failed.
                pendingConfirmations[current.payload["name"]]?.let {
                    try { confirm(settled, current, it) } catch (error: Exception) { store.state(current, "failed", error.message.orEmpty()); settled[current.id] = Result.failure(error) }
                    return@forEach
                }
                // Batch transports get all writes in one call below; the job is not marked sent
                // yet.
                if (batchApi != null) { pendingWrites += current; return@forEach }
                // Marked sent before the call, so an interrupted write is looked up next time
                // rather than resent.
                store.state(current, "sent")
                pendingWrites += current
                val result = api.executeCommand(current.path, current.payload)
                // An IOException leaves the job sent and in pendingWrites so the read-back can
                // still confirm it; other errors are final and drop it from verification.
                result.exceptionOrNull()?.let { error ->
                    if (error !is IOException) { store.state(current, "failed", error.message.orEmpty()); pendingWrites.remove(current) }
                    settled[current.id] = Result.failure(error)
                }
            }
            // Batch transports receive all pending adds in a single call, after they are marked sent.
            if (batchApi != null && pendingWrites.isNotEmpty()) {
                // Throwing here lets the outer catch fail every job not already settled.
                check(canContinue()) { "Lot suspendu avant envoi." }
                store.writeTransaction { pendingWrites.forEach { store.state(it, "sent") } }
                // The second lambda re-checks canContinue inside the transport; the callback gets
                // each response by its index in pendingWrites. A success with a non-blank
                // acknowledged id is confirmed at once from the payload plus that id; one without
                // is left for read-back.
                val addResponses = batchApi.addHotspotUsers(pendingWrites.map { it.payload }, { check(canContinue()) { "Lot suspendu avant envoi." } }) { index, response ->
                    val job = pendingWrites[index]
                    if (response.isSuccess) acknowledged?.acknowledgedId(job.payload.getValue("name"))?.takeIf { it.isNotBlank() }?.let {
                        val row = job.payload + mapOf(".id" to it)
                        store.state(job, "confirmed", JSONObject(row).toString())
                        settled[job.id] = Result.success(listOf(row))
                    }
                    response.exceptionOrNull()?.let { error ->
                        if (error !is IOException) store.state(job, "failed", error.message.orEmpty())
                        settled[job.id] = Result.failure(error)
                    }
                }
                // Jobs without a per-item result get the whole call's error but stay sent, so the
                // read-back may still confirm them.
                addResponses.exceptionOrNull()?.let { error ->
                    pendingWrites.forEach { settled.putIfAbsent(it.id, Result.failure(error)) }
                }
            }
            // Writes still unresolved are read back: by `.id` when every one has an acknowledged id,
            // otherwise by name.
            val unresolved = pendingWrites.filter { store.job(it.scope, it.id)?.status !in
                setOf("confirmed", "failed") }
            if (unresolved.isNotEmpty()) {
                // Example: three unresolved jobs with only two acknowledged ids fall back to the
                // name lookup.
                val acknowledgedIds = unresolved.mapNotNull { acknowledged?.acknowledgedId(it.payload.getValue("name")) }
                val verified = (if (acknowledgedIds.size == unresolved.size) api.executeCommand("/ip/hotspot/user/print", mapOf(
                    "from" to acknowledgedIds.joinToString(","),
                    ".proplist" to ".id,name,password,profile,comment,limit-uptime,limit-bytes-total")).getOrThrow()
                else lookupMany(api, unresolved)).associateBy { it["name"] }
                // Jobs failed earlier are skipped. A missing or mismatching row records only a
                // failure result and leaves the stored status sent, keeping the job queued.
                store.writeTransaction { unresolved.forEach { job ->
                    val current = store.job(job.scope, job.id)
                    if (current?.status != "failed") try {
                        val row = verified[job.payload["name"]] ?: error("Relecture non confirmée ; opération conservée pour reprise.")
                        confirm(settled, job, row)
                    } catch (error: Exception) { settled[job.id] = Result.failure(error) }
                } }
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // Cancellation is rethrown; any other error becomes the result of each job still
            // without one.
            jobs.forEach { settled.putIfAbsent(it.id, Result.failure(error)) }
        }
        // Jobs left without an outcome stay queued.
        jobs.map { settled[it.id] ?: Result.failure(IOException("Lot suspendu ; opération conservée dans la file.")) }
    }

    /**
     * Handles one job of any path using the status it was passed with, and returns failures as
     * results except for cancellation.
     */
    suspend fun run(api: RouterTransport, job: RouterJob): Result<List<Map<String, String>>> = mutex.withLock {
        try {
            if (job.status == "confirmed") return Result.success(emptyList())
            if (job.status == "failed") return Result.failure(IllegalStateException(job.response))
            val add = job.path == "/ip/hotspot/user/add"
            // A non-add write that was already sent may have been applied, so it is not replayed.
            if (!add && job.status == "sent") return Result.failure(IOException("Écriture précédente incertaine ; vérification manuelle requise."))
            // An existing user with this name is not re-added: exactly one compatible row confirms
            // the job, anything else throws into the catch below.
            if (add) lookup(api, job).let { existing ->
                if (existing.isNotEmpty()) {
                    check(existing.size == 1 && compatible(job, existing.single())) { "Un utilisateur du même nom existe avec un contenu différent. Aucun doublon créé." }
                    store.state(job, "confirmed", JSONObject(existing.single()).toString())
                    return Result.success(existing)
                }
            }
            store.state(job, "sent")
            val written = api.executeCommand(job.path, job.payload)
            // An IOException keeps the job sent since the router may have applied it; any other
            // error marks it failed. The transport's failure is returned unchanged.
            written.exceptionOrNull()?.let { error ->
                val status = if (error is IOException) "sent" else "failed"
                store.state(job, status, error.message.orEmpty())
                return written
            }
            // Non-add writes are confirmed from the command's own reply, with no read-back.
            if (!add) { val rows = written.getOrThrow(); store.state(job, "confirmed", JSONArray(rows).toString()); return Result.success(rows) }
            val rows = lookup(api, job)
            check(rows.size == 1 && compatible(job, rows.single())) { "Ajout reçu mais relecture non concordante. Vérifiez le journal avant toute reprise." }
            store.state(job, "confirmed", JSONArray(rows).toString())
            Result.success(rows)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val current = store.job(job.scope, job.id) ?: job
            // A job already sent stays sent because the router may hold the write, and an
            // IOException also leaves it sent; other errors, such as a mismatching existing user,
            // mark it failed.
            val status = if (current.status == "sent" || error is IOException) "sent" else "failed"
            store.state(current, status, error.message.orEmpty())
            Result.failure(error)
        }
    }

    private suspend fun lookupMany(api: RouterTransport, jobs: List<RouterJob>): List<Map<String, String>> {
        val proplist = ".id,name,password,profile,comment,limit-uptime,limit-bytes-total"
        // A single print matches any of the listed names.
        val ids = jobs.map { "name=${it.payload.getValue("name")}" } + (if (jobs.size > 1) listOf("#" + "|".repeat(jobs.size - 1)) else emptyList())
        // For three jobs the query words are three name= entries followed by "#||", one | per
        // extra name; a single job sends only its name= entry. A failed call throws.
        return api.executeCommand("/ip/hotspot/user/print", mapOf(".proplist" to proplist), ids).getOrThrow()
    }

    private suspend fun lookup(api: RouterTransport, job: RouterJob): List<Map<String, String>> = api.executeCommand(
        "/ip/hotspot/user/print",
        mapOf(".proplist" to ".id,name,password,profile,comment,limit-uptime,limit-bytes-total"),
        listOf("name=${job.payload.getValue("name")}")
    ).getOrThrow()

    /**
     * Throws IllegalStateException on a mismatch before touching the store or results, so each
     * caller decides what a mismatch means for the job's status.
     */
    private fun confirm(results: MutableMap<String, Result<List<Map<String, String>>>>, job: RouterJob, row: Map<String, String>) {
        check(compatible(job, row)) { "Nom déjà présent avec un autre contenu ; aucune écriture sur ce compte." }
        store.state(job, "confirmed", JSONObject(row).toString())
        results[job.id] = Result.success(listOf(row))
    }

    /**
     * Name, password and profile must match exactly; limits are compared only when submitted, and
     * extra row fields such as .id are ignored. When the submitted comment contains "|KC1:", the
     * router's may extend it, so "a|KC1:b" matches "a|KC1:b|EX=c". Uptimes are compared after
     * RouterOsTime.seconds, byte limits as longs, so "1000" matches "01000".
     */
    private fun compatible(job: RouterJob, row: Map<String, String>): Boolean {
        val submitted = job.payload
        return row["name"] == submitted["name"] &&
            row["password"] == submitted["password"] &&
            row["profile"] == submitted["profile"] &&
            (row["comment"] == submitted["comment"] || (submitted["comment"]?.contains("|KC1:") == true && row["comment"].orEmpty().startsWith(submitted.getValue("comment") + "|EX="))) &&
            (submitted["limit-uptime"] == null || RouterOsTime.seconds(row["limit-uptime"].orEmpty()) == RouterOsTime.seconds(submitted["limit-uptime"].orEmpty())) &&
            (submitted["limit-bytes-total"] == null || row["limit-bytes-total"]?.toLongOrNull() == submitted.getValue("limit-bytes-total").toLongOrNull())
    }
}
