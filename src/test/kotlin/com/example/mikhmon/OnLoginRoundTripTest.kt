package com.example.mikhmon

import com.example.mikrotik.HotspotFullSetup
import com.example.mikrotik.RouterOsApi
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    fun planScriptAndTicketCommentReadBackAsTheirPriceAndValidity() = runBlocking {
        api.connectAndTest().getOrThrow()
        router.add("/ip/firewall/filter", mapOf("chain" to "input", "action" to "accept", "comment" to "admin"))
        val done = HotspotFullSetup.finish(api, HotspotFullSetup.Options("ether1", HotspotFullSetup.BRIDGE, plans = listOf(HotspotFullSetup.Plan("1JOUR", "300", "1d", "2M/3M"))), progress = {})
        assertTrue(done.first().startsWith("Forfaits créés : 1JOUR"))

        val profile = api.executeCommand("/ip/hotspot/user/profile/print", mapOf(".proplist" to "on-login,rate-limit"), listOf("name=1JOUR")).getOrThrow().single()
        val config = MikhmonScripts.parseOnLogin(profile["on-login"])
        assertEquals(listOf("remc", "300", "1d"), listOf(config.expMode, config.price, config.validity))
        // The router's ISO clock picks the ISO script flavour.
        assertTrue(profile["on-login"]!!.contains("novanet-iso"))
        // Protections go before the rule that was already there; telnet and ftp are closed.
        val filters = api.executeCommand("/ip/firewall/filter/print", mapOf(".proplist" to "comment")).getOrThrow().map { it["comment"] }
        assertEquals("admin", filters.last())
        assertEquals(5, filters.size)
        val closed = api.executeCommand("/ip/service/print", mapOf(".proplist" to "name"), listOf("disabled=true")).getOrThrow().map { it["name"] }
        assertTrue(closed.containsAll(listOf("telnet", "ftp")))

        val comment = TicketMetadata.create(null, "lot 7", "300", "1JOUR", Date(0)) + "|FL=2024-03-05T10:15:00"
        router.add("/ip/hotspot/user", mapOf("name" to "k7x2", "profile" to "1JOUR", "comment" to comment))
        val user = api.executeCommand("/ip/hotspot/user/print", mapOf(".proplist" to ".id,name,comment"), listOf("name=k7x2")).getOrThrow().single()
        val sale = TicketMetadata.sale(user)!!
        assertEquals(listOf("2024-03-05", "10:15:00", "k7x2", "1JOUR", user[".id"]), listOf(sale.date, sale.time, sale.user, sale.profile, sale.scriptId))
        assertEquals(300.0, sale.price, 0.0)
    }
}
