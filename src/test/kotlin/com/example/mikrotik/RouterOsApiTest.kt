package com.example.mikrotik

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.router.StandInRouter

class RouterOsApiTest {
    private val routers = mutableListOf<StandInRouter>()
    private val apis = mutableListOf<RouterOsApi>()

    private fun router(md5: Boolean = false) = StandInRouter("admin", "s3cret", md5Login = md5).start().also { routers += it }
    private fun api(router: StandInRouter, pass: String = "s3cret") =
        RouterOsApi(host = "127.0.0.1", user = "admin", pass = pass, port = router.port).also { apis += it }

    @After
    fun tearDown() {
        apis.forEach { it.close() }
        routers.forEach { it.close() }
    }

    @Test
    fun logsInPlainAndByMd5ChallengeAndRefusesAWrongPassword() = runBlocking {
        val plain = router()
        plain.setFixed("/system/identity", mapOf("name" to "Boutique"))
        // connectAndTest returns the identity row, so the fixed name is what comes back.
        assertEquals("Boutique", api(plain).connectAndTest().getOrThrow()["name"])

        val old = router(md5 = true)
        val md5 = api(old)
        assertEquals("MikroTik", md5.connectAndTest().getOrThrow()["name"])
        // lastLoginMethod records which login form succeeded.
        assertEquals("challenge", md5.lastLoginMethod)

        val refused = api(plain, pass = "wrong").connectAndTest()
        // The failure message names the user the login was tried for.
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("nom d'utilisateur ou mot de passe incorrect pour « admin »"))
    }

    @Test
    fun addsFindsUpdatesAndRemovesHotspotUsers() = runBlocking {
        val api = api(router())
        api.connectAndTest().getOrThrow()
        api.executeCommand("/ip/hotspot/user/add", mapOf("name" to "abc123", "password" to "abc123", "limit-uptime" to "1h")).getOrThrow()
        api.executeCommand("/ip/hotspot/user/add", mapOf("name" to "other")).getOrThrow()

        // The name=abc123 query word picks one row and .proplist limits its keys, so the reply
        // holds exactly .id, name and limit-uptime.
        val found = api.executeCommand("/ip/hotspot/user/print", mapOf(".proplist" to ".id,name,limit-uptime"), listOf("name=abc123")).getOrThrow()
        val id = found.single()[".id"]!!
        assertEquals(listOf(mapOf(".id" to id, "name" to "abc123", "limit-uptime" to "1h")), found)

        api.executeCommand("/ip/hotspot/user/set", mapOf(".id" to id, "disabled" to "yes")).getOrThrow()
        // The set sent disabled=yes, yet the query matches disabled=true, because the value reads
        // back in its true/false form.
        val disabled = api.executeCommand("/ip/hotspot/user/print", mapOf(".proplist" to "name"), listOf("disabled=true")).getOrThrow()
        assertEquals(listOf("abc123"), disabled.map { it["name"] })

        // remove takes the row id in numbers.
        api.executeCommand("/ip/hotspot/user/remove", mapOf("numbers" to id)).getOrThrow()
        assertEquals(listOf("other"), api.executeCommand("/ip/hotspot/user/print", mapOf(".proplist" to "name")).getOrThrow().map { it["name"] })
        // A second add under a taken name is the router's refusal, read as a duplicate.
        val duplicate = api.executeCommand("/ip/hotspot/user/add", mapOf("name" to "other")).exceptionOrNull()
        assertTrue(GenerationFailure.isDuplicateName(duplicate))
    }

    @Test
    fun readsAPageCountsAndPipelinesReads() = runBlocking {
        val router = router()
        repeat(30) { router.add("/ip/hotspot/user", mapOf("name" to "u%02d".format(it), "profile" to if (it % 3 == 0) "1h" else "default")) }
        val api = api(router)
        api.connectAndTest().getOrThrow()

        // usersWindow(10, 5, ...) skips 10 users and returns the next 5, u10 to u14, in the order
        // they were added.
        assertEquals((10..14).map { "u%02d".format(it) }, api.usersWindow(10, 5, emptyList()).getOrThrow().map { it["name"] })
        // count-only makes print return one row whose ret is the count; a third of the 30 users
        // have profile 1h, which gives 10.
        val count = api.executeCommand("/ip/hotspot/user/print", mapOf("count-only" to ""), listOf("profile=1h")).getOrThrow()
        assertEquals("10", count.single()["ret"])

        // Two names ORed, then a pipelined batch that also carries an absent menu.
        val either = api.executeCommand("/ip/hotspot/user/print", mapOf(".proplist" to "name"), listOf("name=u01", "name=u02", "#|")).getOrThrow()
        assertEquals(listOf("u01", "u02"), either.map { it["name"] })
        // executeReads sends all three reads together and returns one Result per read in the same
        // order, so one failing read leaves the others intact.
        val reads = api.executeReads(listOf(RouterRead("/system/identity/print"), RouterRead("/user-manager/user/print"), RouterRead("/ip/hotspot/user/print", mapOf("count-only" to ""))))
        assertEquals("MikroTik", reads[0].getOrThrow().single()["name"])
        assertTrue(reads[1].exceptionOrNull()!!.message!!.contains("Commande inconnue"))
        assertEquals("30", reads[2].getOrThrow().single()["ret"])
    }
}
