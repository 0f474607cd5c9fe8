package com.example.mikrotik

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.router.StandInRouter

class RouterRulesTest {
    @Test
    fun automationTimesRatesAndLoginBy() {
        // A bare hour 8 reads as 08:00:00, and every weekday is listed.
        assertEquals(listOf("08:00:00-17:30:00,sun,mon,tue,wed,thu,fri,sat"), RouterAutomations.timeRanges("8", "17:30"))
        // A range past midnight splits in two.
        assertEquals(listOf("22:00:00-23:59:59,sun,mon,tue,wed,thu,fri,sat", "00:00:00-06:00:00,sun,mon,tue,wed,thu,fri,sat"), RouterAutomations.timeRanges("22:00", "06:00"))
        // 24:00 is outside the valid clock range.
        assertThrows(IllegalArgumentException::class.java) { RouterAutomations.clock("24:00") }
        // Rates are upper-cased, so 2m becomes 2M; a word with no number is refused.
        assertEquals("2M", RouterAutomations.rate("2m"))
        assertThrows(IllegalArgumentException::class.java) { RouterAutomations.rate("vite") }
        // http-pap is added at the end with the spaces removed, and the result is null when it is
        // already present.
        assertEquals("cookie,http-chap,http-pap", RouterAutomations.loginByWithPap("cookie, http-chap"))
        assertNull(RouterAutomations.loginByWithPap("http-pap,cookie"))
        // With reboot set, the power step repeats every day.
        assertEquals("1d", RouterAutomations.powerSteps("02:00", reboot = true).single().params["interval"])
        assertTrue(HotspotFullSetup.sameSubnet("192.168.1.7/24", "192.168.1.200") && !HotspotFullSetup.sameSubnet("192.168.1.7/24", "192.168.2.1"))
        assertTrue(HotspotFullSetup.validDomain("*.wave.com") && !HotspotFullSetup.validDomain("wave com"))
    }

    @Test
    fun boosterRemovalRestoresTheRoutersOwnSettings() = runBlocking {
        val router = StandInRouter("admin", "pw").start()
        val api = RouterOsApi(host = "127.0.0.1", user = "admin", pass = "pw", port = router.port)
        try {
            api.connectAndTest().getOrThrow()
            // Every write passed to run goes through this lambda, which throws when the router
            // refuses a command.
            val write: suspend (String, Map<String, String>) -> Unit = { path, params -> api.executeCommand(path, params).getOrThrow() }
            RouterBooster.run(api, remove = false, write = write)
            // Applying the booster disables both telnet and ftp.
            assertEquals(listOf("true", "true"), router.rows("/ip/service").filter { it["name"] in setOf("telnet", "ftp") }.map { it["disabled"] })

            assertEquals("Booster retiré : vos réglages d'origine sont rétablis.", RouterBooster.run(api, remove = true, write = write))
            // After removal the bandwidth server is enabled again, both services come back and no
            // firewall filter rules are left.
            assertEquals("true", router.rows("/tool/bandwidth-server").single()["enabled"])
            assertEquals(listOf("false", "false"), router.rows("/ip/service").filter { it["name"] in setOf("telnet", "ftp") }.map { it["disabled"] })
            assertTrue(router.rows("/ip/firewall/filter").isEmpty())
        } finally {
            api.close()
            router.close()
        }
    }
}
