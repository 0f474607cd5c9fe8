/*
 * Tests PortalLabDeployer, which writes a portal project's files to the router and points a
 * hotspot profile's html-directory at them. A deploy to an unknown profile id fails before any
 * file is written, and it reports the failure through the step callback. A deploy to a real
 * profile writes the text files and skips the binary ones. It marks every step done and can be
 * rolled back to the previous directory.
 */
package com.example.portallab

import com.example.mikrotik.RouterOsApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.router.StandInRouter

@RunWith(RobolectricTestRunner::class)
class PortalLabDeployerTest {
    private val router = StandInRouter("admin", "pw").start()
    private val api = RouterOsApi(host = "127.0.0.1", user = "admin", pass = "pw", port = router.port)

    // A portal that is not premium never reaches the cloud.
    private val noCloud = object : PortalCloud {
        // Every cloud call throws, so any cloud use during these deploys would fail the test.
        override suspend fun create(body: JSONObject): JSONObject = error("cloud")
        override suspend fun report(token: String, body: JSONObject) = error("cloud")
        override suspend fun upload(token: String, name: String, base64: String) = error("cloud")
    }

    @After
    fun tearDown() {
        api.close()
        router.close()
    }

    @Test
    fun unknownProfileWritesNothingAndBinaryFilesStayInTheZip() = runBlocking {
        api.connectAndTest().getOrThrow()
        val deployer = PortalLabDeployer(api, noCloud)
        val project = PortalLabTemplates.create(PortalLabTemplates.ALL.first(), "Café", LabVariables())
        // login.html is text, while assets/logo.png holds raw bytes and is expected in the skipped
        // list.
        val files = mapOf("login.html" to "<html>".toByteArray(), "assets/logo.png" to byteArrayOf(-119, 80, 78, 71))
        // The callback replaces this list with the latest steps on each update.
        var steps = emptyList<PortalLabDeployer.Step>()

        val refused = runCatching { deployer.deploy(project, files, "r1", "*99", false) { steps = it } }
        assertEquals("Profil HotSpot introuvable sur le routeur.", refused.exceptionOrNull()?.message)
        assertEquals("Profil HotSpot introuvable sur le routeur.", steps.single().error)
        assertTrue(router.rows("/file").isEmpty())

        val profile = deployer.profiles().single()
        val result = deployer.deploy(project, files, "r1", profile.id, false) { steps = it }
        assertEquals(listOf("login.html"), result.written)
        assertEquals(listOf("assets/logo.png"), result.skipped)
        assertTrue(steps.all { it.done })
        assertEquals(result.directory, router.rows("/ip/hotspot/profile").single()["html-directory"])
        // rollbackTo restores the directory the profile had before the deploy and reports success.
        assertTrue(deployer.rollbackTo(profile.id, result.previousDirectory))
    }
}
