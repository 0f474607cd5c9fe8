package com.example.mikrotik

import com.example.data.RouterLocalStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.router.StandInRouter

@RunWith(RobolectricTestRunner::class)
class RouterEnginesTest {
    private val router = StandInRouter("admin", "pw").start()
    private val api = RouterOsApi(host = "127.0.0.1", user = "admin", pass = "pw", port = router.port)
    private val store = RouterLocalStore(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        api.close()
        router.close()
        store.close()
    }

    @Test
    fun outboxAddsABatchOnceAndConfirmsItByReadBack() = runBlocking {
        api.connectAndTest().getOrThrow()
        // enqueueBatch stores one job per parameter map under router r1 and batch lot-1, and
        // returns those jobs for runChunk.
        val jobs = store.enqueueBatch("r1", "lot-1", "/ip/hotspot/user/add", (1..40).map {
            mapOf("name" to "t%03d".format(it), "password" to "p$it", "profile" to "default", "comment" to "vc-101-lot", "limit-uptime" to "1h")
        })
        val outbox = RouterOutbox(store)
        assertTrue(outbox.runChunk(api, jobs).all { it.isSuccess })
        assertEquals(40, router.rows("/ip/hotspot/user").size)
        // Every job ends up confirmed and keeps the router's reply, which includes the
        // limit-uptime that was written.
        assertTrue(store.jobs("r1", "lot-1").all { it.status == "confirmed" && it.response.contains("\"limit-uptime\":\"1h\"") })
        // Running the same chunk again writes nothing more.
        assertTrue(outbox.runChunk(api, store.jobs("r1", "lot-1")).all { it.isSuccess })
        assertEquals(40, router.rows("/ip/hotspot/user").size)

        // A write whose reply was lost is read back, never re-added; another ticket under its name refuses it.
        val lost = store.enqueueBatch("r1", "lot-2", "/ip/hotspot/user/add", listOf(
            mapOf("name" to "t900", "password" to "x", "profile" to "default", "comment" to "vc-102-lot"),
            mapOf("name" to "t901", "password" to "y", "profile" to "default", "comment" to "vc-102-lot"),
            mapOf("name" to "t902", "password" to "z", "profile" to "default", "comment" to "vc-102-lot", "limit-bytes-total" to "1000"),
        ))
        // Marking the jobs sent mimics adds whose replies never came back; the rows added by hand
        // below stand for what actually reached the router.
        lost.forEach { store.state(it, "sent") }
        // t900 matches its job exactly, while t901 differs in password and t902 in
        // limit-bytes-total.
        router.add("/ip/hotspot/user", mapOf("name" to "t900", "password" to "x", "profile" to "default", "comment" to "vc-102-lot"))
        router.add("/ip/hotspot/user", mapOf("name" to "t901", "password" to "other", "profile" to "default", "comment" to "vc-102-lot"))
        router.add("/ip/hotspot/user", mapOf("name" to "t902", "password" to "z", "profile" to "default", "comment" to "vc-102-lot", "limit-bytes-total" to "2000"))
        val results = outbox.runChunk(api, store.jobs("r1", "lot-2"))
        assertTrue(results[0].isSuccess)
        assertTrue(results.drop(1).all { it.exceptionOrNull()!!.message!!.startsWith("Nom déjà présent avec un autre contenu") })
        // That is 40 users from the first batch plus the 3 added by hand, so runChunk added
        // nothing for lot-2.
        assertEquals(43, router.rows("/ip/hotspot/user").size)
    }

    @Test
    fun dashboardCountsUsersAndSessionsAndServesItsCacheUntilForced() = runBlocking {
        repeat(3) { router.add("/ip/hotspot/user", mapOf("name" to "u$it")) }
        router.add("/ip/hotspot/active", mapOf("user" to "u1", "address" to "10.5.50.2"))
        router.setFixed("/system/resource", mapOf("cpu-load" to "92"))
        val engine = RouterDataEngine(api, store, "r1")

        val board = engine.dashboard()
        assertEquals("3", board.getValue("/ip/hotspot/user/print").single()["ret"])
        assertEquals("1", board.getValue("/ip/hotspot/active/print").single()["ret"])
        assertEquals("7.16.2 (stable)", board.getValue("/system/resource/print").single()["version"])
        // After this read, with cpu-load at 92, the engine reports itself degraded.
        assertTrue(engine.degraded)

        router.add("/ip/hotspot/user", mapOf("name" to "u3"))
        // A fourth user now exists, but without force the cached count of 3 is still returned.
        assertEquals("3", engine.dashboard().getValue("/ip/hotspot/user/print").single()["ret"])
        assertEquals("4", engine.dashboard(force = true).getValue("/ip/hotspot/user/print").single()["ret"])
    }
}
