/*
 * Reads router data through a transport with two cache layers: an in-memory map and local store
 * rows in the "read" category. Both are keyed by a SHA-256 of path, normalized params and queries,
 * and an entry is fresh for RouterReadPolicy.ttl(path). read serves one request with bounded
 * retries, and readMany serves a batch, sending only the cache misses to the router in one call.
 * Sales are stored under "sales", keyed by normalized date, time and user, so re-imports
 * overwrite. syncRecent fetches current-date archives, and syncReports walks all archive scripts
 * and hotspot users, either streamed or paged by id. Any successful read of the resource path also
 * updates degraded and resources.
 */
package com.example.mikrotik

import com.example.data.RouterLocalStore
import com.example.data.SalesPoint
import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.MikhmonScripts.SaleRecord
import com.example.mikhmon.RouterOsDateTime
import com.example.mikhmon.TicketMetadata
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * scope partitions every store row this engine reads or writes; pause is used both for retry
 * backoff and for pacing between sync batches.
 */
class RouterDataEngine(
    val api: RouterTransport,
    val store: RouterLocalStore,
    val scope: String,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    // Maps a cache key to the fetch time in epoch milliseconds and the rows. It is never persisted
    // and is emptied only by invalidate.
    private val memory = ConcurrentHashMap<String, Pair<Long, List<Map<String, String>>>>()
    // Recomputed from resources each time the resource path is read successfully, and never set
    // anywhere else.
    var degraded = false
        private set
    // Cleared by a successful read, set from a failed read, and overwritten by readMany with its
    // first failure message or null.
    var lastError: String? = null
        private set
    var resources: Map<String, String> = emptyMap()
        private set

    // Drops memory, then passes an empty keep-set for the "read" category of this scope.
    fun invalidate() {
        memory.clear()
        store.clearRowsNotIn(scope, "read", emptySet())
    }

    // When the transport is a RouterOsApi and startupReads returns rows, seeds both caches and
    // returns them without another round trip. Otherwise it runs a full dashboard read.
    suspend fun primeConnection(): Map<String, List<Map<String, String>>> {
        val startup = (api as? RouterOsApi)?.startupReads()
        if (startup != null) {
            startup.forEach { (path, rows) ->
                val params =
                    if (path in setOf("/ip/hotspot/active/print", "/ip/hotspot/user/print"))
                        mapOf("count-only" to "", ".proplist" to ".id") else emptyMap()
                val cacheKey = key(path, RouterReadPolicy.params(path, params))
                memory[cacheKey] = System.currentTimeMillis() to rows
                store.put(scope, "read", cacheKey, JSONObject().put("rows", JSONArray(rows)))
            }
            // Only the first resource row is kept; if there is none, resources becomes an empty
            // map.
            resources = startup["/system/resource/print"]?.firstOrNull().orEmpty()
            degraded = RouterReadPolicy.degraded(resources)
            return startup
        }
        return dashboard()
    }

    // Sorting the params makes their order irrelevant. The NUL separator keeps queries ["a","b"]
    // distinct from ["ab"]. The result is 64 hex characters, and sale rows reuse this function
    // with the pseudo-path "sale".
    private fun key(path: String, params: Map<String, String>, queries: List<String> = emptyList()) =
        MessageDigest.getInstance("SHA-256")
            .digest("$path${JSONObject(params.toSortedMap())}${queries.joinToString("\u0000")}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    // Returns stored rows whatever their age, without a ttl check or a look at memory. The result
    // is null when nothing is stored under the key.
    fun cached(path: String, params: Map<String, String> = emptyMap(), queries: List<String> = emptyList()) =
        store.get(scope, "read", key(path, RouterReadPolicy.params(path, params), queries))?.first
            ?.getJSONArray("rows")?.maps()

    // Converts each JSON object in the array through RouterLocalStore.map, keeping the array's
    // order.
    private fun JSONArray.maps(): List<Map<String, String>> =
        (0 until length()).map { index -> RouterLocalStore.map(getJSONObject(index)) }

    suspend fun read(
        path: String,
        params: Map<String, String> = emptyMap(),
        queries: List<String> = emptyList(),
        force: Boolean = false,
        retries: Int = 0,
    ): List<Map<String, String>> {
        // Paths or params the policy does not treat as reads fail here with
        // IllegalArgumentException, before any cache or router access.
        require(RouterReadPolicy.isRead(path, params))
        val readParams = RouterReadPolicy.params(path, params)
        val cacheKey = key(path, readParams, queries)
        // A fresh memory entry wins; force or an expired entry falls through to the store.
        memory[cacheKey]?.let { (timestamp, rows) ->
            if (!force && System.currentTimeMillis() - timestamp < RouterReadPolicy.ttl(path)) {
                return rows
            }
        }
        // A fresh store hit is returned without being copied back into memory, so the next call
        // reads the store again.
        store.get(scope, "read", cacheKey)?.let { (row, timestamp) ->
            if (!force && System.currentTimeMillis() - timestamp < RouterReadPolicy.ttl(path)) {
                return row.getJSONArray("rows").maps().also {
                    if (path == "/system/resource/print") {
                        resources = it.firstOrNull().orEmpty()
                        degraded = RouterReadPolicy.degraded(resources)
                    }
                }
            }
        }

        // Au plus trois reprises temporisées, uniquement sur IOException ; sinon
        // la dernière erreur est remontée.
        var lastFailure: Throwable? = null
        // retries is clamped to 0..3, so there are at most four attempts. The waits before
        // attempts 1, 2 and 3 are 1000, 2000 and 4000 ms (1000 shl 0, 1, 2).
        for (attempt in 0..retries.coerceIn(0, 3)) {
            if (attempt > 0) pause(1_000L shl (attempt - 1))
            val result = api.executeCommand(path, readParams, queries)
            if (result.isSuccess) {
                val rows = result.getOrThrow()
                // Success refreshes both cache layers with the same timestamp source.
                memory[cacheKey] = System.currentTimeMillis() to rows
                store.put(scope, "read", cacheKey, JSONObject().put("rows", JSONArray(rows)))
                if (path == "/system/resource/print") {
                    resources = rows.firstOrNull().orEmpty()
                    degraded = RouterReadPolicy.degraded(resources)
                }
                lastError = null
                return rows
            }
            lastFailure = result.exceptionOrNull()
            // Only IOException is retried; any other failure ends the loop at once.
            if (lastFailure !is IOException) break
        }
        // The captured failure itself is rethrown; the fallback message only covers a failure that
        // carried no throwable.
        lastError = lastFailure?.message ?: "Lecture impossible."
        throw lastFailure ?: IOException(lastError)
    }

    // Returns one Result per request, in request order. Router failures come back as
    // Result.failure rather than being thrown, and nothing is retried.
    suspend fun readMany(requests: List<RouterRead>, force: Boolean = false): List<Result<List<Map<String, String>>>> {
        // Slots stay null until filled from cache or from the fetched batch.
        val outcomes = arrayOfNulls<Result<List<Map<String, String>>>>(requests.size)
        // Normalizing first means the keys computed here match those that read and primeConnection
        // build for the same request.
        val normalized = requests.map { request ->
            require(RouterReadPolicy.isRead(request.path, request.params))
            RouterRead(request.path, RouterReadPolicy.params(request.path, request.params), request.queries)
        }
        // Holds original request indexes in fetch order, so fetched position i belongs to request
        // missOriginal[i].
        val missOriginal = mutableListOf<Int>()

        // La mémoire puis le stockage local encore frais sont servis d'abord ;
        // seules les lectures manquantes partent en un lot vers le routeur.
        for ((index, request) in normalized.withIndex()) {
            val cacheKey = key(request.path, request.params, request.queries)
            // force skips both the memory and the store lookups.
            val recent = if (force) null else memory[cacheKey]
                ?.takeIf { System.currentTimeMillis() - it.first < RouterReadPolicy.ttl(request.path) }
            if (recent != null) outcomes[index] = Result.success(recent.second)
            else {
                val cached = if (force) null else store.get(scope, "read", cacheKey)
                if (cached != null && System.currentTimeMillis() - cached.second < RouterReadPolicy.ttl(request.path)) {
                    outcomes[index] = Result.success(cached.first.getJSONArray("rows").maps())
                } else {
                    missOriginal += index
                }
            }
        }

        if (missOriginal.isNotEmpty()) {
            // Results are matched to requests by position. For requests [A, B, C] with B cached,
            // missOriginal is [0, 2], and fetched[1] fills outcomes[2].
            val fetched = api.executeReads(missOriginal.map(normalized::get))
            fetched.forEachIndexed { fetchedIndex, outcome ->
                val originalIndex = missOriginal[fetchedIndex]
                val request = normalized[originalIndex]
                // Only successful results are cached; a failure is still recorded as that
                // request's outcome.
                outcome.getOrNull()?.let { rows ->
                    val cacheKey = key(request.path, request.params, request.queries)
                    memory[cacheKey] = System.currentTimeMillis() to rows
                    store.put(scope, "read", cacheKey, JSONObject().put("rows", JSONArray(rows)))
                }
                outcomes[originalIndex] = outcome
            }
        }

        // The resource row updates degraded whether it came from memory, the store or the router.
        normalized.indices.forEach { index ->
            if (normalized[index].path == "/system/resource/print") {
                outcomes[index]?.getOrNull()?.let { rows ->
                    resources = rows.firstOrNull().orEmpty()
                    degraded = RouterReadPolicy.degraded(resources)
                }
            }
        }
        lastError = outcomes.firstNotNullOfOrNull { it?.exceptionOrNull() }?.message
        // A slot still null, for example when the transport returned fewer results, becomes an
        // IOException failure.
        return outcomes.map { it ?: Result.failure(IOException("Lecture impossible.")) }
    }

    // Fetches only ids, with three retries; rows without ".id" are dropped.
    suspend fun index(
        path: String,
        queries: List<String> = emptyList(),
        force: Boolean = false,
    ): List<String> =
        read(path, mapOf(".proplist" to ".id"), queries, force, retries = 3).mapNotNull { it[".id"] }

    // Pages hold 100 users. REST or non-RouterOsApi transports page over a full id list, while the
    // other transport uses a count followed by a windowed read.
    suspend fun usersPage(
        page: Int,
        filters: UserFilters = UserFilters(),
        force: Boolean = false,
    ): UserPage {
        if (api !is RouterOsApi || api.usesRest) {
            val ids = index("/ip/hotspot/user/print", filters.queries(), force)
            // The page is clamped into range. With 250 ids the last page is (249)/100 = 2, so a
            // request for page 5 returns page 2, ids 200 to 249. With no ids, page 0 is returned
            // empty.
            val safePage = page.coerceIn(0, (ids.size - 1).coerceAtLeast(0) / 100)
            val selected = ids.drop(safePage * 100).take(100)
            // A comma-joined "from" list reads exactly the selected ids in one request.
            val rows = if (selected.isEmpty()) emptyList() else read(
                "/ip/hotspot/user/print",
                mapOf("from" to selected.joinToString(",")),
                force = force,
                retries = 3,
            )
            store.putUsers(scope, rows)
            return UserPage(rows, safePage, ids.size)
        }

        // The count-only read answers in a "ret" field; if that is missing or not an integer, an
        // IOException is thrown.
        val count = read(
            "/ip/hotspot/user/print",
            mapOf("count-only" to "", ".proplist" to ".id"),
            filters.queries(),
            force,
        ).firstOrNull()?.get("ret")?.toIntOrNull()
            ?: throw IOException("Le routeur n'a pas fourni le nombre d'utilisateurs.")

        val safePage = page.coerceIn(0, (count - 1).coerceAtLeast(0) / 100)
        // Reads 100 rows starting at offset safePage*100 with the same filter queries used for the
        // count.
        val rows = if (count == 0) emptyList() else api.usersWindow(
            safePage * 100,
            100,
            filters.queries(),
        ).getOrThrow()
        // Fails with IllegalStateException when the count was positive but the window came back
        // empty, for instance when users disappear between the two reads.
        check(count == 0 || rows.isNotEmpty()) { "La liste a changé ou sa lecture est incomplète. Actualisez." }
        store.putUsers(scope, rows)
        return UserPage(rows, safePage, count)
    }

    // Counts users per non-blank comment, sorted by comment text; it is always forced, with one
    // retry.
    suspend fun commentCatalog(): Map<String, Int> =
        read(
            "/ip/hotspot/user/print",
            mapOf(".proplist" to "comment"),
            force = true,
            retries = 1,
        )
            .mapNotNull { row -> row["comment"]?.takeIf(String::isNotBlank) }
            .groupingBy { it }
            .eachCount()
            .toSortedMap()

    // Ids are fetched 100 at a time, then rows are filtered by exact comment equality as well as
    // by the router query.
    suspend fun commentUsers(comment: String): List<Map<String, String>> {
        require(comment.isNotBlank())
        val ids = index("/ip/hotspot/user/print", listOf("comment=$comment"), force = true)
        return ids.chunked(100).flatMap { chunk ->
            read("/ip/hotspot/user/print", mapOf("from" to chunk.joinToString(",")), force = true)
        }.filter { it["comment"] == comment }
    }

    // Only comments that SalesPointTag.parse recognizes are stored. Rows are keyed by point id, so
    // a repeated point overwrites its earlier entry.
    private fun discoverPoint(comment: String) {
        SalesPointTag.parse(comment)?.let { point ->
            store.put(
                scope,
                "discovered-points",
                point.id,
                JSONObject().put("id", point.id).put("name", point.name).put("location", point.location),
            )
        }
    }

    // getString throws if a stored row lacks id, name or location.
    fun discoveredPoints(): List<SalesPoint> =
        store.rows(scope, "discovered-points").map {
            SalesPoint(it.getString("id"), it.getString("name"), it.getString("location"))
        }.toList()

    // Pairs each path with its readMany result by position. getOrThrow makes the first failing
    // path, in list order, throw its exception instead of returning partial data.
    suspend fun dashboard(force: Boolean = false): Map<String, List<Map<String, String>>> =
        listOf(
            "/system/resource/print",
            "/system/clock/print",
            "/ip/hotspot/active/print",
            "/ip/hotspot/user/print",
        ).zip(readMany(listOf(
            "/system/resource/print",
            "/system/clock/print",
            "/ip/hotspot/active/print",
            "/ip/hotspot/user/print",
        ).map { path -> RouterRead(path, if (path == "/ip/hotspot/active/print" || path == "/ip/hotspot/user/print") mapOf("count-only" to "", ".proplist" to ".id") else emptyMap()) }, force)).associate { (path, result) -> path to result.getOrThrow() }

    // Rebuilds sale records from the stored "name" strings and keeps the first of any entries with
    // the same normalized date, time and user. Entries are sorted newest first by comparing "date
    // time" as strings.
    fun sales(): List<SaleRecord> = store.rows(scope, "sales")
        .mapNotNull { record ->
            MikhmonScripts.parseSaleScript(record.optString("name"), record.optString("id"))
        }
        .distinctBy { "${RouterOsDateTime.normalizeDate(it.date)}|${it.time}|${it.user}" }
        .sortedByDescending { "${RouterOsDateTime.normalizeDate(it.date)} ${it.time}" }
        .toList()

    // Matches are found by recomputing the same key that saveSale wrote. Local rows are deleted,
    // and the router script ids among the matches are returned for the caller.
    fun deleteSales(match: (SaleRecord) -> Boolean): List<String> {
        val matchedKeys = mutableListOf<String>()
        val ids = mutableListOf<String>()
        for (record in store.rows(scope, "sales")) {
            val sale = MikhmonScripts.parseSaleScript(record.optString("name"), record.optString("id"))
                ?: continue
            if (!match(sale)) continue
            matchedKeys += key("sale", mapOf(
                "date" to (RouterOsDateTime.normalizeDate(sale.date) ?: sale.date),
                "time" to sale.time,
                "user" to sale.user,
            ))
            // Seuls les identifiants de scripts du routeur (préfixe « * ») sont renvoyés.
            val scriptId = record.optString("id")
            if (scriptId.startsWith("*")) ids += scriptId
        }
        store.deleteRows(scope, "sales", matchedKeys)
        return ids
    }

    // Does nothing when TicketMetadata.sale finds no sale in the user row.
    fun rememberUserSale(user: Map<String, String>) {
        TicketMetadata.sale(user)?.let(::saveSale)
    }

    // Records any sales point in the comment, then upserts the sale under its normalized key.
    // Saving the same sale again replaces the row instead of adding a second one.
    private fun saveSale(sale: SaleRecord) {
        discoverPoint(sale.comment)
        val normalizedSale = sale.copy(date = RouterOsDateTime.normalizeDate(sale.date) ?: sale.date)
        // The stored id is the original scriptId; the name is the record rejoined with "-|-",
        // which sales() parses back through parseSaleScript.
        store.put(
            scope,
            "sales",
            key(
                "sale",
                mapOf("date" to normalizedSale.date, "time" to normalizedSale.time, "user" to normalizedSale.user),
            ),
            JSONObject()
                .put("id", sale.scriptId)
                .put(
                    "name",
                    listOf(
                        normalizedSale.date,
                        normalizedSale.time,
                        normalizedSale.user,
                        normalizedSale.price.toString(),
                        normalizedSale.ip,
                        normalizedSale.mac,
                        normalizedSale.validity,
                        normalizedSale.profile,
                        normalizedSale.comment,
                    ).joinToString("-|-"),
                ),
        )
    }

    // Throttled to once per five minutes unless forced. The range check means a stored timestamp
    // in the future does not block a sync.
    suspend fun syncRecent(force: Boolean = false) {
        val lastRecentSync = store.get(scope, "sync", "recent")?.second ?: 0L
        // Example: a previous sync two minutes ago gives a difference of 120000, which is inside 0
        // until 300000, so the call returns.
        if (!force && System.currentTimeMillis() - lastRecentSync in 0 until 5 * 60_000L) return
        val routerDate = read("/system/clock/print").firstOrNull()?.get("date").orEmpty()
        // If the router's clock date cannot be normalized, the sync is skipped without error or
        // marker.
        val date = RouterOsDateTime.normalizeDate(routerDate) ?: return
        // The normalized date carries the year in its first four characters and the month at
        // positions 5 and 6. Month "03" gives index 2, which is "mar".
        val month = date.substring(5, 7).toInt()
        val monthNames = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
        // Matches scripts whose source is the raw or normalized date, or whose owner is month plus
        // year as digits or as an English abbreviation; the last word joins these conditions.
        // Sales and the sync marker are written in one transaction.
        read("/system/script/print", queries = listOf(
            "source=$routerDate",
            "source=$date",
            "owner=${date.substring(5, 7)}${date.take(4)}",
            "owner=${monthNames[month - 1]}${date.take(4)}",
            "#|||",
        ), force = true).let { rows -> store.writeTransaction { rows.forEach { row ->
            (MikhmonScripts.parseSaleScript(row["name"].orEmpty(), row[".id"].orEmpty())
                ?: MikhmonScripts.parseSaleScript(row["comment"].orEmpty(), row[".id"].orEmpty())
                )?.let(::saveSale)
        }; store.put(scope, "sync", "recent", JSONObject().put("date", date)) } }
    }

    // A non-REST RouterOsApi streams both scripts and users; any other transport pages through
    // them by id in groups of 100.
    suspend fun syncReports(
        continueScan: () -> Boolean,
        onProgress: (String) -> Unit,
    ) {
        if (api is RouterOsApi && !api.usesRest) {
            syncStreamedReports(api, continueScan, onProgress)
            return
        }
        onProgress("Import des archives de ventes du routeur…")
        val ledgerMessage = try {
            // Seuls les IDs effectivement lus sont mémorisés dans le registre ;
            // une reprise ignore ceux déjà examinés.
            val allScriptIds = index("/system/script/print", force = true)
            // The ledger keeps every script id already examined and is saved after each batch, so
            // a resumed scan skips those ids.
            val ledgerProgress = store.get(scope, "sync", "ledger161")?.first
            val ledgerIds = ledgerProgress?.optJSONArray("ids")?.let { array ->
                (0 until array.length()).map(array::getString).toMutableSet()
            } ?: mutableSetOf()
            // Returning when continueScan is false leaves the whole function, skipping the user
            // phase, the completion markers and the final progress message.
            allScriptIds.filterNot(ledgerIds::contains).chunked(100).forEach { batch ->
                if (!continueScan()) return
                val rows = read(
                    "/system/script/print",
                    mapOf("from" to batch.joinToString(",")),
                    force = true,
                    retries = 3,
                )
                val observedIds = rows.mapNotNull { it[".id"] }.toSet()
                // A missing id fails the batch with IllegalStateException, which the catch below
                // turns into a message, so those ids never enter the ledger.
                check(observedIds.containsAll(batch)) {
                    "Page d’archives incomplète ; aucune archive manquante ne sera marquée comme lue."
                }
                // Each script is parsed from its name first, then from its comment; unrecognized
                // scripts are still counted as examined.
                store.writeTransaction {
                    rows.forEach { row ->
                        (MikhmonScripts.parseSaleScript(row["name"].orEmpty(), row[".id"].orEmpty())
                            ?: MikhmonScripts.parseSaleScript(row["comment"].orEmpty(), row[".id"].orEmpty())
                            )?.let(::saveSale)
                    }
                }
                // The ledger only grows, and its whole id list is rewritten after every batch.
                ledgerIds += batch
                store.put(scope, "sync", "ledger161", JSONObject().put("ids", JSONArray(ledgerIds.toList())))
                onProgress("Historique : ${ledgerIds.size}/${allScriptIds.size} archives examinées. Montants actualisés progressivement.")
                pause(25)
            }
            // Reached only after every unexamined batch has been read and parsed.
            store.put(scope, "sync", "historyComplete", JSONObject().put("at", System.currentTimeMillis()))
            store.put(scope, "sync", "archiveStatus", JSONObject().put("complete", true).put(
                "message",
                "Archives examinées ; seuls les événements reconnus sont comptabilisés.",
            ))
            ""
        } catch (error: Exception) {
            // Cancellation is rethrown so it stops the coroutine instead of becoming a history
            // message. An empty ledgerMessage means the archive phase succeeded.
            if (error is kotlinx.coroutines.CancellationException) throw error
            // L'échec de l'historique n'empêche ni les ventes déjà importées ni le
            // recensement du stock.
            "Historique incomplet : ${RouterReadFailure.userMessage(error)} Les archives déjà importées sont conservées.".also {
                store.put(scope, "sync", "archiveStatus", JSONObject().put("complete", false).put("message", it))
                onProgress(it + " Actualisation indépendante du stock…")
            }
        }
        if (!continueScan()) return

        // The user phase runs even when the archive phase failed.
        val currentUserIds = index("/ip/hotspot/user/print", force = true)
        // Ventes archivées sans profil, regroupées par utilisateur, pour leur
        // attribuer le profil actuel.
        val archivedSalesByUser = sales().filter { it.profile.isBlank() }.groupBy(SaleRecord::user)
        currentUserIds.chunked(100).forEachIndexed { index, chunk ->
            if (!continueScan()) return
            val users = read(
                "/ip/hotspot/user/print",
                mapOf("from" to chunk.joinToString(","), ".proplist" to ".id,name,profile,comment,uptime,disabled"),
                force = true,
            )
            store.putUsers(scope, users)
            users.mapNotNull { TicketMetadata.sale(it) }.forEach(::saveSale)
            users.forEach { discoverPoint(it["comment"].orEmpty()) }
            users.forEach { user ->
                archivedSalesByUser[user["name"]]?.forEach { sale ->
                    user["profile"]?.let { saveSale(sale.copy(profile = "$it (profil actuel)")) }
                }
            }
            // With 250 users, progress reads 100, 200, then 250, since the last chunk is capped by
            // the total.
            onProgress("${minOf((index + 1) * 100, currentUserIds.size)} / ${currentUserIds.size} utilisateurs analysés")
            pause(25)
        }
        // Stored users whose ids are no longer on the router are removed.
        store.clearRowsNotIn(scope, "users", currentUserIds.toSet())
        store.put(scope, "sync", "complete", JSONObject().put("at", System.currentTimeMillis()))
        onProgress(
            if (ledgerMessage.isBlank()) "Archives reconnues et stock synchronisés."
            else "$ledgerMessage Stock actualisé séparément.",
        )
    }

    // The row callback runs per received batch. Throwing CancellationException aborts the stream,
    // and onFailure rethrows it; any other archive failure is kept so the user phase still runs.
    private suspend fun syncStreamedReports(
        routerApi: RouterOsApi,
        continueScan: () -> Boolean,
        onProgress: (String) -> Unit,
    ) {
        var scripts = 0
        var recognized = 0
        val archives = routerApi.streamRows(
            "/system/script/print",
            mapOf(".proplist" to ".id,name,comment,owner"),
        ) { rows ->
            if (!continueScan()) throw kotlinx.coroutines.CancellationException("Import suspendu au profit de l'écran actif.")
            store.writeTransaction {
                rows.forEach { row ->
                    val sale = MikhmonScripts.parseSaleScript(row["name"].orEmpty(), row[".id"].orEmpty())
                        ?: MikhmonScripts.parseSaleScript(row["comment"].orEmpty(), row[".id"].orEmpty())
                    if (sale != null) {
                        recognized++
                        saveSale(sale)
                    }
                }
            }
            scripts += rows.size
            // Progress is reported only when the running total lands exactly on 100 or on a
            // multiple of 1000, so it depends on batch sizes.
            if (scripts == 100 || scripts % 1000 == 0) {
                onProgress("$scripts archives examinées. Recettes importées progressivement.")
            }
        }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
        // historyComplete is written only when the archive stream succeeded.
        val archiveMessage = if (archives.isSuccess) {
            store.put(scope, "sync", "historyComplete", JSONObject().put("at", System.currentTimeMillis()))
            "$recognized ventes reconnues / $scripts scripts examinés."
        } else {
            "Archives non lues : ${RouterReadFailure.userMessage(archives.exceptionOrNull()!!)}"
        }
        store.put(scope, "sync", "archiveStatus", JSONObject()
            .put("examined", scripts).put("recognized", recognized)
            .put("complete", archives.isSuccess).put("message", archiveMessage))
        onProgress("$archiveMessage Actualisation du stock…")

        val observedIds = mutableSetOf<String>()
        val archivedSalesByUser = sales().filter { it.profile.isBlank() }.groupBy(SaleRecord::user)
        // Unlike the archive stream, a failure here propagates through getOrThrow and skips the
        // user cleanup and the completion marker.
        routerApi.streamRows(
            "/ip/hotspot/user/print",
            mapOf(".proplist" to ".id,name,profile,comment,uptime,disabled"),
        ) { rows ->
            if (!continueScan()) throw kotlinx.coroutines.CancellationException("Import suspendu au profit de l'écran actif.")
            store.writeTransaction {
                rows.forEach { row ->
                    row[".id"]?.let { observedIds += it; store.put(scope, "users", it, JSONObject(row)) }
                    TicketMetadata.sale(row)?.let(::saveSale)
                    discoverPoint(row["comment"].orEmpty())
                    // Les ventes archivées sans profil reçoivent le profil actuel de l'utilisateur.
                    archivedSalesByUser[row["name"]]?.forEach { sale -> row["profile"]?.let { saveSale(sale.copy(profile = "$it (profil actuel)")) } }
                }
            }
            // Also fires when no id has been observed yet, since 0 % 1000 is 0.
            if (observedIds.size % 1000 == 0) onProgress("${observedIds.size} utilisateurs analysés pour le stock.")
        }.getOrThrow()
        store.clearRowsNotIn(scope, "users", observedIds)
        store.put(scope, "sync", "complete", JSONObject().put("at", System.currentTimeMillis()))
        onProgress("$archiveMessage Stock synchronisé. ${
            if (archives.isFailure) "Historique incomplet ; vérifiez les droits read de l’utilisateur API sur les scripts." else ""
        }")
    }

    // Counts the stored users that TicketMetadata.inStock accepts, grouped by point code. The code
    // comes from the ticket metadata, then from a sales-point tag, and falls back to "NONE".
    fun stock(): Map<String, Int> = buildMap {
        store.rows(scope, "users").forEach { row ->
            val data = RouterLocalStore.map(row)
            if (!TicketMetadata.inStock(data)) return@forEach
            val code = TicketMetadata.parse(data["comment"].orEmpty())?.pointCode
                ?: SalesPointTag.parse(data["comment"].orEmpty())?.id ?: "NONE"
            // Example: two in-stock users with no recognizable comment give "NONE" to 2.
            put(code, (get(code) ?: 0) + 1)
        }
    }

}
