package com.example.mikhmon

import com.example.mikrotik.RouterOsApi
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.router.StandInRouter

class OnLoginRoundTripTest {
    private val router = StandInRouter("admin", "pw").start()
    private val api = RouterOsApi(host = "127.0.0.1", user = "admin", pass = "pw", port = router.port)

    @After
    fun tearDown() {
        api.close()
        router.close()
    }

    @Test
    fun profileScriptAndTicketCommentReadBackAsTheirPriceAndValidity() = runBlocking {
        api.connectAndTest().getOrThrow()
        val script = MikhmonScripts.buildOnLoginScript(MikhmonScripts.OnLoginConfig(expMode = "remc", price = "300", validity = "1d"))
        api.executeCommand("/ip/hotspot/user/profile/add", mapOf("name" to "p300", "on-login" to script)).getOrThrow()
        // .proplist keeps only the on-login field in the reply, and the name=p300 query picks the
        // profile just added.
        val profile = api.executeCommand("/ip/hotspot/user/profile/print", mapOf(".proplist" to "on-login"), listOf("name=p300")).getOrThrow().single()
        val config = MikhmonScripts.parseOnLogin(profile["on-login"])
        assertEquals(listOf("remc", "300", "1d"), listOf(config.expMode, config.price, config.validity))

        // The |FL= suffix carries the first-login moment, which sale splits into a date and a
        // time.
        val comment = TicketMetadata.create(null, "lot 7", "300", "p300", Date(0)) + "|FL=2024-03-05T10:15:00"
        router.add("/ip/hotspot/user", mapOf("name" to "k7x2", "profile" to "p300", "comment" to comment))
        val user = api.executeCommand("/ip/hotspot/user/print", mapOf(".proplist" to ".id,name,comment"), listOf("name=k7x2")).getOrThrow().single()
        val sale = TicketMetadata.sale(user)!!
        // scriptId is taken from the user row's own .id.
        assertEquals(listOf("2024-03-05", "10:15:00", "k7x2", "p300", user[".id"]), listOf(sale.date, sale.time, sale.user, sale.profile, sale.scriptId))
        // The price is compared as a double with zero tolerance, so "300" must parse to exactly
        // 300.0.
        assertEquals(300.0, sale.price, 0.0)
    }
}
