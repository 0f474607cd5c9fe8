/*
 * Finds hotspot tickets that are neither active nor in stock and have expired, plus sale scripts
 * older than a cutoff taken from the router's own clock. With apply false it only reports the
 * counts. Otherwise it writes everything to a jsonl archive file first, then deletes from the
 * router in batches of 40. Before each batch the caller's stillValid check and a CPU-load guard
 * run, and each item is re-read and re-checked before it is removed. Removed sales feed a local
 * monthly summary. A failure during deletion ends up in Result.stopped rather than being thrown,
 * except coroutine cancellation.
 */
package com.example.mikrotik

import android.content.Context

import com.example.data.RouterLocalStore
import com.example.data.SalesPointTag
import com.example.mikhmon.RouterOsDateTime
import com.example.mikhmon.TicketMetadata
import com.example.util.ArchiveFile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONArray
import org.json.JSONObject

/**
 * Archive dans un fichier jsonl les tickets expirés et les ventes plus
 * anciennes que N jours, puis les supprime du routeur.
 * Les tickets en stock et les sessions actives ne sont jamais touchés.
 */
object RouterArchive {
    /**
     * expired and oldScripts count candidates, while usersRemoved and scriptsRemoved count actual
     * deletions. file is empty on a dry run. stopped holds the message of the error that
     * interrupted deletion.
     */
    data class Result(val expired: Int, val oldScripts: Int, val stock: Int,
        val usersRemoved: Int, val scriptsRemoved: Int, val file: String,
        val message: String, val stopped: String?)

    /**
     * A null value is passed to RouterOsTime.seconds as an empty string.
     */
    private fun n(v: String?) = RouterOsTime.seconds(v.orEmpty())

    /**
     * Raison d'archiver un ticket, ou null : ni actif ni en stock, et marqueur
     * d'expiration dépassé depuis plus d'une heure, ou limite de temps épuisée,
     * ou compteur de données épuisé.
     */
    fun expired(u: Map<String, String>, routerNow: Long, active: Set<String>): String? {
        /**
         * The cheap exclusions come before any expiry test, so active, reserved and stock tickets
         * never get a reason.
         */
        val id = u[".id"]; if (id.isNullOrBlank()) return null
        val name = u["name"]; if (name.isNullOrBlank()) return null
        if (name in active) return null
        if (name == "default-trial" || name == "admin") return null
        if (TicketMetadata.inStock(u)) return null
        // Le segment |EX= du commentaire s'il existe, sinon le commentaire entier
        val comment = u["comment"].orEmpty()
        /**
         * Example: the comment "a|EX=<date> X|b" gives where "<date> X", and the " X" suffix is
         * then stripped to form the marker.
         */
        val where = if ("|EX=" in comment) comment.substringAfter("|EX=").substringBefore('|') else comment
        val marker = where.removeSuffix(" N").removeSuffix(" X").trim()
        val expiredAt = RouterOsDateTime.timestamp(marker)
        /**
         * There is a one-hour grace period: the marker must be older than routerNow minus
         * 3,600,000 ms.
         */
        if (expiredAt != null && expiredAt < routerNow - 3_600_000L) return "expiré le ${where.trim()}"
        val lim = n(u["limit-uptime"]); val up = n(u["uptime"])
        /**
         * A limit of 0, 1 or an unparsable limit never counts. Example: limit 3600 s with uptime
         * 3600 s counts as exhausted.
         */
        if ((lim ?: 0) > 1 && up != null && up >= lim!!) return "temps épuisé (${u["uptime"]})"
        val cap = u["limit-bytes-total"]?.toLongOrNull()
        val used = (u["bytes-in"]?.toLongOrNull() ?: 0) + (u["bytes-out"]?.toLongOrNull() ?: 0)
        /**
         * Missing counters count as 0. Example: cap 1000 with 600 bytes in and 400 out gives 1000
         * ≥ 1000, so it is exhausted.
         */
        if ((cap ?: 0) > 0 && used >= cap!!) return "données épuisées"
        return null
    }

    /**
     * The first three "-|-" parts must be date, time and user. Any further parts are ignored. The
     * date is normalized when possible and compared raw otherwise.
     */
    fun sameSale(scriptName: String, date: String, time: String, user: String): Boolean {
        val p = scriptName.split("-|-"); if (p.size < 3) return false
        return (RouterOsDateTime.normalizeDate(p[0]) ?: p[0]) == date && p[1] == time && p[2] == user
    }

    /**
     * archivedAt uses the phone clock in milliseconds, unlike the cutoff, which uses the router
     * clock.
     */
    fun line(kind: String, router: String, data: Map<String, String>): String =
        JSONObject().put("kind", kind).put("router", router).put("archivedAt", System.currentTimeMillis())
            .put("data", JSONObject(data)).toString()

    /** Ajoute une vente au résumé local du mois : nombre, montant, par forfait et par point de vente. */
    fun addToSummary(store: com.example.data.RouterLocalStore, scope: String, date: String,
        profile: String, point: String, price: Double) {
        // The key is the first seven characters of the yyyy-MM-dd day, so every sale in a month
        // updates one stored object.
        val month = date.take(7)
        val current = store.get(scope, "archive-summary", month)?.first
            ?: JSONObject().put("month", month).put("count", 0).put("amount", 0.0)
                .put("byProfile", JSONObject()).put("byPoint", JSONObject())
        current.put("count", current.optInt("count") + 1).put("amount", current.optDouble("amount") + price)
        // Each entry is a [count, amount] pair. Example: [2, 10.0] with price 5 becomes [3, 15.0].
        fun bump(obj: JSONObject, key: String) {
            val cell = obj.optJSONArray(key) ?: JSONArray().put(0).put(0.0)
            obj.put(key, JSONArray().put(cell.optInt(0) + 1).put(cell.optDouble(1) + price))
        }
        bump(current.getJSONObject("byProfile"), profile.ifBlank { "?" })
        bump(current.getJSONObject("byPoint"), point.ifBlank { "—" })
        // This is a read-modify-write under the same month key. Each call adds exactly one sale.
        store.put(scope, "archive-summary", month, current)
    }

    suspend fun execute(context: Context, api: RouterOsApi, engine: RouterDataEngine,
        store: RouterLocalStore,
        router: String, keepDays: Int, apply: Boolean,
        stillValid: () -> Boolean = { true }, salesToo: Boolean = true
    ): Result {
        val userProps = ".id,name,password,profile,comment,disabled,uptime,limit-uptime," +
            "limit-bytes-total,bytes-in,bytes-out,last-seen"
        // CPU d'abord, puis l'horloge du routeur (pas celle du téléphone) fixe la date limite
        cpuOk(engine)
        val clock = engine.read("/system/clock/print", force = true)
        val cl = clock.firstOrNull()
        // An unreadable clock throws before any user is read or anything is deleted.
        val routerNow = RouterOsDateTime.timestamp("${cl?.get("date")} ${cl?.get("time")}")
            ?: throw IllegalStateException("Horloge du routeur illisible : archivage refusé.")
        // Example: keepDays 30 subtracts 2,592,000,000 ms, and the result is formatted as
        // yyyy-MM-dd in UTC. Below, sales are compared to it as strings.
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(routerNow - keepDays.toLong() * 86_400_000L))
        // The set is read once and reused for the re-checks during deletion.
        val active = api.executeCommand("/ip/hotspot/active/print", mapOf(".proplist" to "user")).getOrThrow()
            .mapNotNull { it["user"] }.toSet()
        val expiredUsers = ArrayList<Pair<Map<String, String>, String>>()
        var stock = 0
        // Users are streamed in pages. Stock tickets are counted but never collected.
        api.streamRows("/ip/hotspot/user/print", mapOf(".proplist" to userProps)) { rows ->
            for (u in rows) {
                if (TicketMetadata.inStock(u)) stock++
                expired(u, routerNow, active)?.let { expiredUsers.add(u to it) }
            }
        }.getOrThrow()
        // A sale qualifies only if its date parses, sorts before the cutoff, its scriptId starts
        // with "*" and its comment has no "|FL=".
        val oldSales = if (!salesToo) emptyList() else engine.sales().filter { s ->
            val d = RouterOsDateTime.normalizeDate(s.date)
            d != null && d < cutoff && s.scriptId.startsWith("*") && "|FL=" !in s.comment
        }
        // This covers both the dry run and the empty case. Nothing is written and the removal
        // counts stay 0.
        if (!apply || (expiredUsers.isEmpty() && oldSales.isEmpty())) {
            return Result(expiredUsers.size, oldSales.size, stock, 0, 0, "", if (expiredUsers.isEmpty() && oldSales.isEmpty())
                "Rien à archiver : le routeur est déjà léger."
            else "${expiredUsers.size} ticket(s) expiré(s) et ${oldSales.size} vente(s) de plus de $keepDays jours peuvent être archivés. $stock ticket(s) en stock ne seront jamais touchés.", null)
        }
        // 1) Le fichier d'archive d'abord, avant toute suppression.
        val lines = ArrayList<String>()
        // Each ticket line holds every fetched property plus its reason.
        for ((u, reason) in expiredUsers) lines.add(line("ticket", router, u + ("raison" to reason)))
        for (s in oldSales) lines.add(line("vente", router, mapOf("date" to s.date, "heure" to s.time,
            "code" to s.user, "prix" to s.price.toString(), "forfait" to s.profile,
            "validite" to s.validity, "commentaire" to s.comment, "script" to s.scriptName)))
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        // The router name keeps only letters, digits, "_" and "-", and is cut to 40 characters.
        // The stamp uses phone local time.
        val safe = router.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)
        // If writing throws, the exception propagates before any removal.
        val written = ArchiveFile.write(context,
            "kawar-archive-$safe-$stamp.jsonl", lines)
        // Chaque ticket expiré est aussi gardé localement avant sa suppression.
        for ((u, _) in expiredUsers) {
            engine.rememberUserSale(u)
            // Keying by id@stamp keeps copies from different runs apart.
            store.put(engine.scope, "purge-archive", "${u.getValue(".id")}@$stamp", JSONObject(u))
        }
        // 2) Les suppressions, par lots de 40 : routeur inchangé et CPU vérifiés
        // avant chaque lot, chaque ticket ou script relu avant d'être supprimé.
        var usersRemoved = 0; var scriptsRemoved = 0; var stopped: String? = null
        try {
            for (chunk in expiredUsers.chunked(40)) {
                // This error is caught below, so the run stops with the message "routeur changé"
                // in stopped.
                if (!stillValid()) throw IllegalStateException("routeur changé")
                cpuOk(engine)
                for ((u, _) in chunk) {
                    // A failed or non-single read yields null and the ticket is skipped. It is
                    // removed only if the name still matches and it still expires against the
                    // original routerNow and active set.
                    val fresh = api.executeCommand("/ip/hotspot/user/print", mapOf("from" to u.getValue(".id"), ".proplist" to userProps)).getOrNull()?.singleOrNull()
                    if (fresh?.get("name") == u["name"] && expired(fresh!!, routerNow, active) != null) {
                        api.executeCommand("/ip/hotspot/user/remove", mapOf(".id" to fresh.getValue(".id"))).getOrThrow(); usersRemoved++
                    }
                }
                // Pauses 300 ms between batches.
                delay(300)
            }
            for (chunk in oldSales.chunked(40)) {
                if (!stillValid()) throw IllegalStateException("routeur changé")
                cpuOk(engine)
                for (s in chunk) {
                    // sameSale guards against the id now pointing to a different script.
                    // Unreadable scripts or dates are skipped.
                    val fresh = api.executeCommand("/system/script/print", mapOf("from" to s.scriptId, ".proplist" to ".id,name")).getOrNull()?.singleOrNull() ?: continue
                    val day = RouterOsDateTime.normalizeDate(s.date) ?: continue
                    if (sameSale(fresh["name"].orEmpty(), day, s.time, s.user)) {
                        api.executeCommand("/system/script/remove", mapOf(".id" to fresh.getValue(".id"))).getOrThrow(); scriptsRemoved++
                        // Les ventes archivées alimentent le résumé local du mois.
                        addToSummary(store, engine.scope, day,
                            s.profile, SalesPointTag.parse(s.comment)?.name.orEmpty(), s.price)
                    }
                }
                delay(300)
            }
        } catch (e: Exception) { if (e is CancellationException) throw e; stopped = e.message }
        val archiveNote = " Copie : ${written.where}" + if (written.durable)
            " (reste même si l'application est désinstallée)"
        else " (Android 9 ou plus ancien : supprimée avec l'application)"
        return Result(expiredUsers.size, oldSales.size, stock, usersRemoved, scriptsRemoved, written.where,
            (if (stopped != null) "Arrêt en cours de route ($stopped) : " else "Archivé puis supprimé du routeur : ") +
                "$usersRemoved ticket(s) expiré(s) et $scriptsRemoved ancienne(s) vente(s).$archiveNote. Vos recettes restent complètes dans l'application.", stopped)
    }

    /** Garde CPU : arrête tout au-dessus de 90 % de charge (charge illisible comptée comme 100 %). */
    private suspend fun cpuOk(engine: RouterDataEngine) {
        // A missing cpu-load counts as 100 and stops the run. 90 passes, 91 stops.
        val load = engine.read("/system/resource/print", force = true).firstOrNull()?.get("cpu-load")?.toIntOrNull() ?: 100
        if (load > 90) throw IllegalStateException("Processeur du routeur au-dessus de 90 % : arrêt (rien de perdu), réessayez plus tard.")
    }

    // Part libre sur total, ou null si une valeur est illisible ou le total nul.
    private fun pct(free: String?, total: String?): Double? {
        val f = free?.toDoubleOrNull(); val t = total?.toDoubleOrNull()
        return if (f != null && t != null && t > 0) f / t else null
    }

    /** Vrai si le disque ou la mémoire libre du routeur passe sous 15 %. */
    fun lowOnSpace(r: Map<String, String>): Boolean {
        // An unreadable value counts as 1.0, so it is never low. Example: 10 free out of 100 gives
        // 0.10, which is below 0.15, so the result is true.
        val disk = pct(r["free-hdd-space"], r["total-hdd-space"])
        if ((disk ?: 1.0) < 0.15) return true
        val mem = pct(r["free-memory"], r["total-memory"])
        return (mem ?: 1.0) < 0.15
    }
}
