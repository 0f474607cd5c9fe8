/*
 * Tests RouterLocalStore, which keeps jobs and rows per owner and router scope, and
 * CommercialLedger, which turns confirmed voucher jobs into sales. The first test queues a
 * two-user batch, confirms one job twice, checks that payloads are sealed on disk, then reopens
 * the store and reads the sales. The second checks the ledger's price and duplicate rules and how
 * imported rows are kept or cleared. Every store opened is closed after the test.
 */
package com.example.data

import com.example.mikhmon.VoucherTemplates
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouterLocalStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = RouterLocalStore.scope("owner", "router")
    private val stores = mutableListOf<RouterLocalStore>()
    private fun store() = RouterLocalStore(context).also { stores += it }

    @After fun close() = stores.forEach { it.close() }

    @Test
    fun confirmedVoucherJobsAreBookedOnceAndSurviveARestart() {
        val store = store()
        // The journal intent under the batch id b1 supplies the price and currency that sales
        // later report for the batch's confirmed users.
        store.put(scope, "journal-intents", "b1", JSONObject().put("price", "500").put("currency", "CFA").put("actor", "op").put("validity", "1d"))
        val jobs = store.enqueueBatch(scope, "b1", "/ip/hotspot/user/add", listOf(mapOf("name" to "u1", "profile" to "1h"), mapOf("name" to "u2", "profile" to "1h")))
        store.state(jobs[0], "sent")
        // A sent job still counts as pending, so both jobs do.
        assertEquals(2, store.pendingCount(scope))
        store.state(store.job(scope, jobs[0].id)!!, "confirmed")
        // The second confirmation is a repeat: the reread still shows one attempt, and sales hold
        // u1 once.
        store.state(store.job(scope, jobs[0].id)!!, "confirmed")
        // Payloads are sealed on disk: "v2:" and base64 hold no quote, the plain JSON always does.
        store.readableDatabase.rawQuery("SELECT payload FROM jobs", null).use { c -> while (c.moveToNext()) assertFalse(c.getString(0).contains('"')) }

        val again = store()
        val reread = again.job(scope, jobs[0].id)!!
        assertEquals("confirmed" to 1, reread.status to reread.attempts)
        assertEquals(mapOf("name" to "u1", "profile" to "1h"), reread.payload)
        // u2 was never sent, so it is the only unfinished job.
        assertEquals(listOf("u2"), again.jobs(scope, unfinished = true).map { it.payload["name"] })
        val sales = CommercialLedger(again, scope).sales("CFA")
        assertEquals(listOf("u1" to 500.0), sales.map { it.user to it.price })
        assertTrue(CommercialLedger(again, scope).sales("EUR").isEmpty())
        // delete returns the number of sales removed.
        assertEquals(1, CommercialLedger(again, scope).delete("CFA") { it.user == "u1" })
    }

    @Test
    fun ledgerAndRowsFollowTheirRules() {
        val store = store()
        val ledger = CommercialLedger(store, scope)
        val item = VoucherTemplates.VoucherItem(1, "u9", "", "", "1h", "200", "1d", comment = "vc|KB:7|")
        // record returns the count of new sales: 1 at first, 0 when the same voucher is recorded
        // again; the comma decimal 12,5 is read as 12.5.
        assertEquals(1, ledger.record(listOf(item), "12,5", "CFA", "op"))
        assertEquals(0, ledger.record(listOf(item), "12,5", "CFA", "op"))
        assertEquals(12.5, ledger.sales("CFA").single().price, 0.0)
        // A negative price, three decimals and a non-number are each refused.
        listOf("-1", "1.234", "abc").forEach { assertTrue(runCatching { CommercialLedger.price(it) }.isFailure) }
        // A batch holding the same user twice, under another number, fails.
        assertTrue(runCatching { ledger.record(listOf(item, item.copy(num = 2)), "1", "CFA", "op") }.isFailure)

        store.put(scope, "users", "*1", JSONObject().put("name", "a"), updated = 10)
        // An import with the same updated value (10) is not applied; 11 is newer and replaces the
        // row.
        assertFalse(store.importRow(scope, "users", "*1", JSONObject().put("name", "old"), 10))
        assertTrue(store.importRow(scope, "users", "*1", JSONObject().put("name", "new"), 11))
        assertEquals("new", store.get(scope, "users", "*1")!!.first.getString("name"))
        // The row without an .id is not stored, so after clearing every row except *2 only b
        // remains.
        store.putUsers(scope, listOf(mapOf(".id" to "*2", "name" to "b"), mapOf("name" to "no-id")))
        store.clearRowsNotIn(scope, "users", setOf("*2"))
        assertEquals(listOf("b"), store.rows(scope, "users").map { it.getString("name") }.toList())
        assertNull(store.get(scope, "users", "*1"))
    }
}
