package com.example.mikrotik

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.router.StandInRouter

class RouterRulesTest {
    @Test
    fun hostInputAndRepairScripts() {
        assertEquals("192.168.88.1", normalizeRouterHostInput(" http://192.168.88.1:8728/webfig "))
        assertEquals("fe80::1", normalizeRouterHostInput("[fe80::1]:8728"))
        assertTrue(RouterOsApi.isLanHost("192.168.88.1") && RouterOsApi.isLanHost("172.20.0.1"))
        assertFalse(RouterOsApi.isLanHost("41.202.10.5") || RouterOsApi.isLanHost("172.32.0.1"))
        assertTrue(RouterOsApi.repairScript("192.168.88.1").contains(":local trusted \"192.168.88.0/24\";"))
        assertTrue(RouterOsApi.networkLines("10.0.0.1", 8730)[1].command.contains("dst-port=8730 src-address=10.0.0.0/24"))
        assertTrue(RouterOsApi.generateEnrollCommand("10.7.0.0/16").contains(":local trusted \"10.7.0.0/16\";"))
        assertThrows(IllegalArgumentException::class.java) { RouterOsApi.generateEnrollCommand("0.0.0.0") }
        assertThrows(IllegalArgumentException::class.java) { RouterOsApi.repairScript("routeur.example") }
    }

    @Test
    fun automationTimesRatesAndLoginBy() {
        assertEquals(listOf("08:00:00-17:30:00,sun,mon,tue,wed,thu,fri,sat"), RouterAutomations.timeRanges("8", "17:30"))
        // A range past midnight splits in two.
        assertEquals(listOf("22:00:00-23:59:59,sun,mon,tue,wed,thu,fri,sat", "00:00:00-06:00:00,sun,mon,tue,wed,thu,fri,sat"), RouterAutomations.timeRanges("22:00", "06:00"))
        assertThrows(IllegalArgumentException::class.java) { RouterAutomations.clock("24:00") }
        assertEquals("2M", RouterAutomations.rate("2m"))
        assertThrows(IllegalArgumentException::class.java) { RouterAutomations.rate("vite") }
        assertEquals("cookie,http-chap,http-pap", RouterAutomations.loginByWithPap("cookie, http-chap"))
        assertNull(RouterAutomations.loginByWithPap("http-pap,cookie"))
        assertEquals("1d", RouterAutomations.powerSteps("02:00", reboot = true).single().params["interval"])
        assertTrue(HotspotFullSetup.sameSubnet("192.168.1.7/24", "192.168.1.200") && !HotspotFullSetup.sameSubnet("192.168.1.7/24", "192.168.2.1"))
        assertTrue(HotspotFullSetup.defaultPlans.all { HotspotFullSetup.validPlanName(it.name) && RouterOsTime.optional(it.validity) != null })
        assertTrue(HotspotFullSetup.validDomain("*.wave.com") && !HotspotFullSetup.validDomain("wave com"))
    }

    @Test
    fun boosterRemovalRestoresTheRoutersOwnSettings() = runBlocking {
        val router = StandInRouter("admin", "pw").start()
        val api = RouterOsApi(host = "127.0.0.1", user = "admin", pass = "pw", port = router.port)
        try {
            api.connectAndTest().getOrThrow()
            val write: suspend (String, Map<String, String>) -> Unit = { path, params -> api.executeCommand(path, params).getOrThrow() }
            RouterBooster.run(api, remove = false, write = write)
            assertEquals("1h", router.rows("/ip/firewall/connection/tracking").single()["tcp-established-timeout"])
            assertEquals(listOf("true", "true"), router.rows("/ip/service").filter { it["name"] in setOf("telnet", "ftp") }.map { it["disabled"] })

            assertEquals("Booster retiré : vos réglages d'origine sont rétablis.", RouterBooster.run(api, remove = true, write = write))
            val tracking = router.rows("/ip/firewall/connection/tracking").single()
            assertEquals(listOf("1d", "10s"), listOf(tracking["tcp-established-timeout"], tracking["udp-timeout"]))
            assertEquals("2048KiB", router.rows("/ip/dns").single()["cache-size"])
            assertEquals("true", router.rows("/tool/bandwidth-server").single()["enabled"])
            assertEquals(listOf("false", "false"), router.rows("/ip/service").filter { it["name"] in setOf("telnet", "ftp") }.map { it["disabled"] })
            assertTrue(router.rows("/ip/firewall/filter").isEmpty())
        } finally {
            api.close()
            router.close()
        }
    }
}
