/*
 * Tests SalesPointRepository, which stores sales points sealed in the kawar_sales_points
 * preferences, keyed by owner and router, together with its input checks and SalesPointTag, which
 * writes a point into a voucher comment and reads it back.
 */
package com.example.data

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SalesPointRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun salesPointWithItsTagSurvivesARestart() {
        val point = SalesPoint(UUID.randomUUID().toString(), "Boutique Awa", "Marché | Zinder:2")
        SalesPointRepository(context).save("owner", "router", listOf(point))
        val prefs = context.getSharedPreferences("kawar_sales_points", 0)
        // Sealed: "enc:v1:" and base64 hold no quote, the plain JSON always does.
        assertFalse(prefs.all.values.any { it.toString().contains('"') })

        val loaded = SalesPointRepository(context).load("owner", "router")
        assertEquals(listOf(point), loaded)
        // Another router under the same owner sees no points.
        assertTrue(SalesPointRepository(context).load("owner", "other").isEmpty())
        val comment = SalesPointTag.append("vc-123-01.01.25", loaded.single())
        assertEquals(point, SalesPointTag.parse(comment))
        // A tag whose id is not a UUID parses to null.
        assertEquals(null, SalesPointTag.parse("vc-123|kp:not-a-uuid:QQ:QQ|"))
    }

    @Test
    fun saveRefusesBadPointsAndLimits() {
        val repo = SalesPointRepository(context)
        val ok = SalesPoint(UUID.randomUUID().toString(), "A", "")
        // Each save is refused: 101 points, an id that is not a UUID, a blank name, and an empty
        // owner.
        assertTrue(runCatching { repo.save("o", "r", List(101) { ok.copy(id = UUID.randomUUID().toString()) }) }.isFailure)
        assertTrue(runCatching { repo.save("o", "r", listOf(ok.copy(id = "12"))) }.isFailure)
        assertTrue(runCatching { repo.save("o", "r", listOf(ok.copy(name = " "))) }.isFailure)
        assertTrue(runCatching { repo.save("", "r", listOf(ok)) }.isFailure)
    }
}
