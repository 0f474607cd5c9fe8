/*
 * Persists router jobs and local key/value rows in SQLite, sealing every stored payload and
 * response through a PayloadCipher with an associated-data string built from the row's identity.
 * Jobs start pending in enqueue and move through state; confirming a hotspot user add also records
 * a sale through CommercialLedger inside the same transaction. Opened plaintexts are cached in a
 * PlainMemo, and seal pre-fills that cache so reading back a fresh write skips decryption.
 * Multi-statement writes take the object's lock and run in one database transaction.
 */
package com.example.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.mikhmon.VoucherTemplates
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class RouterLocalStore(context: Context, private val cipher: PayloadCipher = FastRowCipher(context), dbName: String = "kawar_router_operations_v1.db") :
    SQLiteOpenHelper(context, dbName, null, 1) {
    /**
     * Counts rows that rows() dropped because they failed to open or parse; nothing here resets
     * it.
     */
    @Volatile var skippedRows = 0; private val plainMemo = PlainMemo()
    override fun onCreate(db: SQLiteDatabase) {
        // The status CHECK allows the same four values that state() requires; created gives the
        // oldest-first order used by jobs().
        db.execSQL("CREATE TABLE jobs(id TEXT PRIMARY KEY,scope TEXT NOT NULL,batch TEXT NOT NULL,path TEXT NOT NULL,\n            status TEXT NOT NULL CHECK(status IN ('pending','sent','confirmed','failed')),\n            payload TEXT NOT NULL,response TEXT NOT NULL,attempts INTEGER NOT NULL DEFAULT 0,created INTEGER NOT NULL,updated INTEGER NOT NULL)")
        // Serves the scope and status filters plus the created ordering of jobs() and
        // pendingCount().
        db.execSQL("CREATE INDEX jobs_scope_status ON jobs(scope,status,created)")
        // The composite key makes put() replace an existing (scope, kind, item) row rather than
        // add a second one.
        db.execSQL("CREATE TABLE local_rows(scope TEXT NOT NULL,kind TEXT NOT NULL,item TEXT NOT NULL,payload TEXT NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(scope,kind,item))")
    }
    /**
     * Throws instead of dropping tables, so raising the version without a migration makes opening
     * fail while stored data stays untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Migration explicite requise ; aucune donnée ne sera effacée.")
    /**
     * For example, aad "s:id:payload" with a 200-char ciphertext gives "s:id:payload|200|"
     * followed by its last 32 characters.
     */
    private fun memoKey(value: String, aad: String): String = "$aad|${value.length}|${value.takeLast(32)}"
    private fun open(value: String, aad: String): String {
        val key = memoKey(value, aad)
        // An access-ordered LinkedHashMap reorders itself on get, so reads need the lock as well
        // as writes.
        synchronized(plainMemo) { plainMemo[key]?.let { return it } }
        // Decryption runs outside the lock, so two threads may both open the same value; the later
        // put just stores the same plaintext again.
        return cipher.open(value, aad).also { synchronized(plainMemo) { plainMemo[key] = it } }
    }
    /**
     * Builds its key the same way as memoKey; change both together or cached plaintexts stop being
     * found.
     */
    private fun seal(plain: String, aad: String): String = cipher.seal(plain, aad).also { synchronized(plainMemo) { plainMemo["$aad|${it.length}|${it.takeLast(32)}"] = plain } }

    /**
     * The empty response is sealed too, so decodeJob can always open both columns; the job is
     * returned by re-reading the inserted row.
     */
    @Synchronized fun enqueue(scope: String, batch: String, path: String, payload: Map<String, String>): RouterJob {
        val id = UUID.randomUUID().toString(); val now = System.currentTimeMillis()
        writableDatabase.insertOrThrow("jobs", null, ContentValues().apply { put("id", id); put("scope", scope); put("batch", batch); put("path", path); put("status", "pending"); put("payload", seal(JSONObject(payload as Map<*, *>).toString(), "$scope:$id:payload")); put("response", seal("", "$scope:$id:response")); put("created", now); put("updated", now) })
        return job(scope, id)!!
    }
    /**
     * Reentrant on the same monitor, so nested enqueue calls are fine; any failure rolls back
     * every insert, and an empty list returns an empty list.
     */
    @Synchronized fun enqueueBatch(scope: String, batch: String, path: String, payloads: List<Map<String, String>>): List<RouterJob> { writableDatabase.beginTransaction(); return try { payloads.map { enqueue(scope, batch, path, it) }.also { writableDatabase.setTransactionSuccessful() } } finally { writableDatabase.endTransaction() } }
    @Synchronized fun state(job: RouterJob, status: String, response: String = "") {
        require(status in setOf("pending", "sent", "confirmed", "failed"))
        // Attempts comes from the passed job rather than the stored column: a job read with
        // attempts 2 is written as 3 when marked sent.
        val values = ContentValues().apply { put("status", status); put("response", seal(response, "${job.scope}:${job.id}:response")); put("updated", System.currentTimeMillis()); if (status == "sent") put("attempts", job.attempts + 1) }
        writeTransaction {
            // Throws if no row matches both id and scope, rolling back the transaction.
            check(writableDatabase.update("jobs", values, "id=? AND scope=?", arrayOf(job.id, job.scope)) == 1)
            // Nothing is recorded when the batch has no journal-intents row; if recording throws,
            // the status change is rolled back with it.
            if (status == "confirmed" && job.path == "/ip/hotspot/user/add") get(job.scope, "journal-intents", job.batch)?.first?.let { intent ->
                val item = VoucherTemplates.VoucherItem(0, job.payload.getValue("name"), "", "", job.payload["profile"].orEmpty(), intent.getString("price"), intent.optString("validity"), "", "", job.payload["comment"].orEmpty())
                CommercialLedger(this, job.scope).recordConfirmed(listOf(item), intent.getString("currency"), intent.getString("actor"))
            }
        }
    }
    private fun Cursor.s(c: String) = getString(getColumnIndexOrThrow(c))
    /**
     * Opens each column with the same associated data that enqueue and state sealed it with;
     * errors here are not caught.
     */
    private fun decodeJob(c: Cursor) = RouterJob(c.s("id"), c.s("scope"), c.s("batch"), c.s("path"), map(JSONObject(open(c.s("payload"), "${c.s("scope")}:${c.s("id")}:payload"))), c.s("status"), open(c.s("response"), "${c.s("scope")}:${c.s("id")}:response"), c.getInt(c.getColumnIndexOrThrow("attempts")))
    fun job(scope: String, id: String): RouterJob? = readableDatabase.query("jobs", null, "scope=? AND id=?", arrayOf(scope, id), null, null, null, "1").use { if (it.moveToFirst()) decodeJob(it) else null }
    /**
     * Unfinished means pending or sent; the limit is raised to at least 1, so limit 0 still
     * returns up to one job.
     */
    fun jobs(scope: String, batch: String? = null, unfinished: Boolean = false, limit: Int = Int.MAX_VALUE): List<RouterJob> = readableDatabase.query("jobs", null, "scope=?${if (batch != null) " AND batch=?" else ""}${if (unfinished) " AND status IN ('pending','sent')" else ""}", if (batch != null) arrayOf(scope, batch) else arrayOf(scope), null, null, "created ASC", limit.coerceAtLeast(1).toString()).use { c -> buildList { while (c.moveToNext()) add(decodeJob(c)) } }
    fun pendingCount(scope: String): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM jobs WHERE scope=? AND status IN ('pending','sent')", arrayOf(scope)).use { it.moveToFirst(); it.getInt(0) }
    
    /**
     * Not locked and not in its own transaction; a -1 insert result throws.
     */
    fun put(scope: String, kind: String, item: String, value: JSONObject, updated: Long = System.currentTimeMillis()) { if (writableDatabase.insertWithOnConflict("local_rows", null, ContentValues().apply { put("scope", scope); put("kind", kind); put("item", item); put("updated", updated); put("payload", seal(value.toString(), "$scope:$kind:$item")) }, SQLiteDatabase.CONFLICT_REPLACE) == -1L) error("Check failed.") }
    /**
     * Returns the payload with its updated time; open or parse errors propagate, unlike rows().
     */
    fun get(scope: String, kind: String, item: String): Pair<JSONObject, Long>? = readableDatabase.query("local_rows", arrayOf("payload", "updated"), "scope=? AND kind=? AND item=?", arrayOf(scope, kind, item), null, null, null, "1").use { if (!it.moveToFirst()) null else JSONObject(open(it.getString(0), "$scope:$kind:$item")) to it.getLong(1) }
    /**
     * The cursor is copied and closed before anything is yielded; opening happens lazily per row,
     * and each run of the sequence queries again.
     */
    fun rows(scope: String, kind: String): Sequence<JSONObject> = sequence { val raw = readableDatabase.query("local_rows", arrayOf("item", "payload"), "scope=? AND kind=?", arrayOf(scope, kind), null, null, "item ASC").use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }; for ((item, payload) in raw) { val row = runCatching { JSONObject(open(payload, "$scope:$kind:$item")) }.getOrNull(); if (row != null) yield(row) else skippedRows++ } }
    /**
     * Unopenable rows are dropped without touching skippedRows; each output holds s, k, i, u and
     * v.
     */
    fun exportRows(exclude: Set<String>): Sequence<JSONObject> = sequence { val raw = readableDatabase.query("local_rows", arrayOf("scope", "kind", "item", "payload", "updated"), null, null, null, null, "scope,kind,item").use { c -> buildList { while (c.moveToNext()) add(listOf(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4).toString())) } }; for ((s, kind, item, payload, updated) in raw) { if (kind !in exclude) runCatching { JSONObject(open(payload, "$s:$kind:$item")) }.getOrNull()?.let { yield(JSONObject().put("s", s).put("k", kind).put("i", item).put("u", updated.toLong()).put("v", it)) } } }
    /**
     * Keeps the newer timestamp: current 100 with incoming 100 returns false, incoming 101
     * replaces the row.
     */
    fun importRow(scope: String, kind: String, item: String, value: JSONObject, updated: Long): Boolean { val current = readableDatabase.query("local_rows", arrayOf("updated"), "scope=? AND kind=? AND item=?", arrayOf(scope, kind, item), null, null, null, "1").use { if (it.moveToFirst()) it.getLong(0) else null }; if (current != null && current >= updated) return false; put(scope, kind, item, value, updated); return true }
    /**
     * Users without an ".id" are skipped, since the id is the row's item key.
     */
    // Transactions hold the store's lock, as enqueue does: a write waiting for that lock inside
    // another thread's transaction would otherwise deadlock with it.
    @Synchronized fun putUsers(scope: String, list: List<Map<String, String>>) { writableDatabase.beginTransaction(); try { list.forEach { user -> user[".id"]?.let { put(scope, "users", it, JSONObject(user as Map<*, *>)) } }; writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() } }
    /**
     * Ids with no matching row are ignored.
     */
    @Synchronized fun deleteRows(scope: String, kind: String, ids: Collection<String>) { writableDatabase.beginTransaction(); try { ids.forEach { writableDatabase.delete("local_rows", "scope=? AND kind=? AND item=?", arrayOf(scope, kind, it)) }; writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() } }
    /**
     * An exception from block rolls back everything it wrote and propagates to the caller.
     */
    @Synchronized fun writeTransaction(block: () -> Unit) { writableDatabase.beginTransaction(); try { block(); writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() } }
    // Rows that cannot be opened keep their legacy payload, so the query offset skips past them.
    @Synchronized fun migrateLegacyRows(batch: Int = 300): Int { var done = 0; var failed = 0; while (true) { val rows = readableDatabase.query("local_rows", arrayOf("scope", "kind", "item", "payload"), "payload NOT LIKE 'v2:%'", null, null, null, "rowid", "$failed," + batch).use { c -> buildList { while (c.moveToNext()) add(listOf(c.getString(0), c.getString(1), c.getString(2), c.getString(3))) } }; if (rows.isEmpty()) return done; writableDatabase.beginTransaction(); try { rows.forEach { (scope, kind, item, old) -> val aad="$scope:$kind:$item"; val plain=runCatching{open(old,aad)}.getOrElse{failed++; done++; return@forEach}; val values=ContentValues().apply { put("payload", seal(plain, aad)) }; writableDatabase.update("local_rows", values, "scope=? AND kind=? AND item=?", arrayOf(scope, kind, item)); done++ }; writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() } } }
    /**
     * Stale items are collected first, then deleted in one transaction; an empty ids set deletes
     * every row of that kind in the scope.
     */
    @Synchronized fun clearRowsNotIn(scope: String, kind: String, ids: Set<String>) { val stale=ArrayList<String>(); readableDatabase.query("local_rows", arrayOf("item"), "scope=? AND kind=?", arrayOf(scope, kind), null, null, null).use{c->while(c.moveToNext()) if(c.getString(0) !in ids) stale+=c.getString(0)}; writableDatabase.beginTransaction(); try { stale.forEach{writableDatabase.delete("local_rows", "scope=? AND kind=? AND item=?", arrayOf(scope, kind, it))}; writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() } }

    companion object {
        fun scope(owner: String, router: String): String {
            require(owner.isNotBlank() && router.isNotBlank())
            // The NUL separator keeps ("ab","c") and ("a","bc") apart; the result is 64 lowercase
            // hex characters.
            return MessageDigest.getInstance("SHA-256").digest((owner + "\u0000" + router).toByteArray()).joinToString("") { "%02x".format(it) }
        }
        /**
         * linkedMapOf keeps the key order that keys() returns.
         */
        fun map(json: JSONObject): Map<String, String> = json.keys().asSequence().associateWithTo(linkedMapOf()) { json.getString(it) }
    }
}
