/*
 * Tests pure rule objects with no router connection. RouterHealth.analyze turns a list of read
 * results, one per entry of RouterHealth.reads, into findings with severities, a worst severity, a
 * score and a list of safe repairs. RouterDowngrade.plan picks a downgrade mode from the resource
 * row, the target version and the package size. TicketSnapshot.userPayload rebuilds a hotspot user
 * with what is left of its quotas. RouterArchive.expired and RouterAutomations.safe decide
 * archiving and restored values.
 */
package com.example.mikrotik

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the health, tools, wizard and downgrade pages rest on. */
class HealthRulesTest {
    @Test
    fun repairAllKeepsToSafeFixesAndTheScoreCountsEachFindingOnce() {
        val now = System.currentTimeMillis()
        // There is one slot per entry of RouterHealth.reads, each an empty result by default; a
        // null slot stands for a read that failed.
        val rows = MutableList<List<Map<String, String>>?>(RouterHealth.reads.size) { emptyList() }
        // Slot 0 is the resource row: 95 % CPU load and 100 free out of 1000 memory.
        rows[0] = listOf(mapOf("version" to "7.16", "cpu-load" to "95", "free-memory" to "100", "total-memory" to "1000"))
        // Slot 2 is the clock read, compared with now in the UTC zone passed to analyze.
        rows[2] = listOf(mapOf("date" to "2020-01-01", "time" to "00:00:00", "time-zone-name" to "UTC"))
        // Slot 4 is DNS with no static or dynamic servers.
        rows[4] = listOf(mapOf("servers" to "", "dynamic-servers" to ""))
        // Slot 5 lists telnet as an enabled service.
        rows[5] = listOf(mapOf(".id" to "*1", "name" to "telnet", "disabled" to "false"))
        // This null slot is what produces the INFO partial finding checked below.
        rows[13] = null
        val report = RouterHealth.analyze(rows, null, null, now, "UTC")
        // The clock is off by years: critical, with its fix; a failed read is reported, not guessed.
        assertEquals(HealthSeverity.CRITICAL, report.findings.single { it.id == "clock" }.severity)
        assertTrue(report.findings.any { it.id == "partial" && it.severity == HealthSeverity.INFO })
        assertEquals(HealthSeverity.CRITICAL, report.worst)
        // Repairs needing a confirmation or cutting the link never run in "Tout réparer".
        val safe = report.safeRepairs
        assertTrue(safe.none { it.confirm != null || it.disconnects })
        // No repair id appears twice in the safe list.
        assertEquals(safe.map { it.id }.distinct(), safe.map { it.id })
        assertTrue(listOf("clock", "dns", "services", "hosts").all { id -> safe.any { it.id == id } })
        // With critical findings present, the score stays at 40 or below.
        assertTrue(report.score in 0..40)
    }

    @Test
    fun downgradePlanFollowsFactoryVersionArchitectureAndFreeSpace() {
        // The base case runs 7.16.2 on mipsbe with factory software 6.44 and 20,000,000 free
        // bytes.
        val resource = mapOf("version" to "7.16.2 (stable)", "architecture-name" to "mipsbe", "free-hdd-space" to "20000000", "factory-software" to "6.44")
        // 20,000,000 free bytes exceed the 12,000,000-byte package, so the plan is AUTO.
        assertEquals(RouterDowngrade.Mode.AUTO, RouterDowngrade.plan(resource, "6.49.23", 12_000_000).mode)
        // Free space equal to the package size is not enough, so the plan drops to MANUAL_ONLY.
        val small = RouterDowngrade.plan(resource + ("free-hdd-space" to "12000000"), "6.49.23", 12_000_000)
        assertEquals(RouterDowngrade.Mode.MANUAL_ONLY, small.mode)
        assertTrue(RouterDowngrade.manualSteps(small).any { "Netinstall" in it })
        // An unknown package size (null) also leaves only the manual route.
        assertEquals(RouterDowngrade.Mode.MANUAL_ONLY, RouterDowngrade.plan(resource, "6.49.23", null).mode)
        // Factory software 7.1 sits above the 6.49.23 target, which makes the downgrade IMPOSSIBLE
        // even with a size of 1.
        assertEquals(RouterDowngrade.Mode.IMPOSSIBLE, RouterDowngrade.plan(resource + ("factory-software" to "7.1"), "6.49.23", 1).mode)
        // The router already runs a 6.x version, even one below the target, so no downgrade is
        // needed.
        assertEquals(RouterDowngrade.Mode.NOT_NEEDED, RouterDowngrade.plan(resource + ("version" to "6.49.10"), "6.49.23", 1).mode)
        // The x86_64 architecture name maps to the x86 package, and the url is built even when the
        // size is unknown.
        assertEquals("https://download.mikrotik.com/routeros/6.49.23/routeros-x86-6.49.23.npk", RouterDowngrade.plan(resource + ("architecture-name" to "x86_64"), "6.49.23", null).url)
    }

    @Test
    fun restoredTicketsKeepWhatIsLeftOfTheirQuotas() {
        // This ticket used 40 of its 60 minutes and 500 of its 1000 bytes (300 in plus 200 out),
        // and it is bound to a server the router no longer has.
        val used = mapOf("name" to "t-1", "password" to "", "limit-uptime" to "1h", "uptime" to "40m", "limit-bytes-total" to "1000", "bytes-in" to "300", "bytes-out" to "200", "server" to "gone")
        val payload = TicketSnapshot.userPayload(used, knownServers = setOf("hs1"))
        // 60 − 40 minutes leaves 1200s and 1000 − 500 bytes leaves 500. The unknown server is
        // dropped, the empty password is kept and the ticket is enabled.
        assertEquals(mapOf("name" to "t-1", "password" to "", "limit-uptime" to "1200s", "limit-bytes-total" to "500", "disabled" to "no"), payload)
        // A quota used up brings the ticket back disabled; a known portal is kept.
        val spent = TicketSnapshot.userPayload(used + mapOf("uptime" to "1h", "server" to "hs1"), setOf("hs1"))
        // 1h used of 1h leaves nothing, so limit-uptime is left out and the ticket comes back
        // disabled.
        assertEquals(listOf("yes", "hs1", null), listOf(spent["disabled"], spent["server"], spent["limit-uptime"]))
    }

    @Test
    fun archiveWaitsAnHourPastExpiryAndSparesActiveTickets() {
        // This is a fixed router time in milliseconds; the comment timestamps below are formatted
        // from it in UTC.
        val routerNow = 1_700_000_000_000L
        val hour = 3_600_000L
        fun ticket(comment: String) = mapOf(".id" to "*1", "name" to "t-1", "comment" to comment)
        val marker = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        fun at(ms: Long) = marker.format(java.util.Date(ms))
        // The ticket expired half an hour ago, which is still within the hour, so nothing is
        // returned.
        assertNull(RouterArchive.expired(ticket(at(routerNow - hour / 2)), routerNow, emptySet()))
        assertTrue(RouterArchive.expired(ticket(at(routerNow - 2 * hour)), routerNow, emptySet())!!.startsWith("expiré le"))
        // The same ticket is spared while its name is in the active set.
        assertNull(RouterArchive.expired(ticket(at(routerNow - 2 * hour)), routerNow, setOf("t-1")))
        // With no expiry comment, an uptime of 2h past a 1h limit gives the used-up reason along
        // with the time used.
        assertEquals("temps épuisé (2h)", RouterArchive.expired(mapOf(".id" to "*2", "name" to "t-2", "limit-uptime" to "1h", "uptime" to "2h"), routerNow, emptySet()))
    }

    @Test
    fun boosterRestoresOnlyPlainValuesAndSocialRulesNameEveryHost() {
        // safe returns the stored value when it is plain; a value with a command after a
        // semicolon, or an empty value, gives the fallback.
        assertEquals("1d", RouterAutomations.safe("1d", "2d"))
        assertEquals("2048KiB", RouterAutomations.safe("4096KiB;/system reset-configuration", "2048KiB"))
        assertEquals("10s", RouterAutomations.safe("", "10s"))
        // Every social host pattern is wrapped in * on both sides, with at least one character
        // between.
        assertTrue(RouterAutomations.SOCIAL_HOSTS.values.flatten().all { it.length > 2 && it.startsWith("*") && it.endsWith("*") })
    }
}
