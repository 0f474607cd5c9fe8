package com.example.portallab

import com.example.mikrotik.RouterTransport
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Puts a Portal Lab portal on the router: its files in a NEW folder, then the hotspot server
 * profile's html-directory pointed at it. The folder in use is never written, so a rollback only
 * points the profile back. A premium portal is also published to the portal cloud.
 */
class PortalLabDeployer(private val api: RouterTransport, private val cloud: PortalCloud) {
    /** One deploy step as the user sees it: running, done, or failed with its reason. */
    data class Step(val label: String, val done: Boolean = false, val error: String? = null)

    /** A hotspot server profile and the folder its pages come from. */
    data class HotspotProfile(val id: String, val name: String, val htmlDirectory: String)

    /**
     * [skipped] are binary files the API cannot carry (its words are text): they stay in the ZIP,
     * to be copied by hand. [previousDirectory] is what a rollback restores.
     */
    data class Result(
        val profile: String,
        val directory: String,
        val previousDirectory: String,
        val written: List<String>,
        val skipped: List<String>,
        val cloudToken: String? = null,
    )

    suspend fun profiles(): List<HotspotProfile> =
        api.executeCommand("/ip/hotspot/profile/print", mapOf(".proplist" to ".id,name,html-directory")).getOrThrow()
            .map { HotspotProfile(it[".id"].orEmpty(), it["name"].orEmpty(), it["html-directory"].orEmpty()) }

    suspend fun deploy(
        project: PortalProject,
        files: Map<String, ByteArray>,
        routerId: String,
        profileId: String,
        premium: Boolean,
        onSteps: (List<Step>) -> Unit,
    ): Result {
        val steps = mutableListOf<Step>()
        suspend fun <T> step(label: String, work: suspend () -> T): T {
            steps += Step(label)
            onSteps(steps.toList())
            return try {
                work().also { steps[steps.lastIndex] = Step(label, done = true); onSteps(steps.toList()) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                steps[steps.lastIndex] = Step(label, error = e.message ?: e::class.simpleName)
                onSteps(steps.toList())
                throw e
            }
        }

        val profile = step("Lecture du profil HotSpot") {
            profiles().firstOrNull { it.id == profileId } ?: error("Profil HotSpot introuvable sur le routeur.")
        }
        val (text, binary) = files.keys.partition { it.substringAfterLast('.') in TEXT }
        val directory = "portal-lab-${project.id.take(8)}-${System.currentTimeMillis() / 1000}"
        step("Copie de ${text.size} fichiers dans $directory") {
            api.executeCommand("/file/add", mapOf("name" to directory, "type" to "directory")).getOrThrow()
            text.forEach { name ->
                api.executeCommand("/file/add", mapOf("name" to "$directory/$name", "contents" to String(files.getValue(name), Charsets.UTF_8))).getOrThrow()
            }
        }
        step("Activation sur le profil ${profile.name}") {
            api.executeCommand("/ip/hotspot/profile/set", mapOf(".id" to profile.id, "html-directory" to directory)).getOrThrow()
            // Proof: the profile is read back with the new folder.
            check(profiles().firstOrNull { it.id == profile.id }?.htmlDirectory == directory) { "Le profil n'a pas pris le nouveau dossier." }
        }
        val token = if (!premium) null else step("Publication sur le cloud des portails") {
            val token = cloud.create(
                JSONObject().put("routerId", routerId).put("portalId", project.id).put("name", project.name)
                    .put("template", project.templateId).put("profile", profile.name).put("directory", directory)
            ).getString("token")
            binary.forEach { cloud.upload(token, it, Base64.getEncoder().encodeToString(files.getValue(it))) }
            cloud.report(token, JSONObject().put("files", text.size).put("skipped", binary.size))
            token
        }
        return Result(profile.name, directory, profile.htmlDirectory, text, binary, token)
    }

    /** Points the profile back at [directory]; true once the router reads it back. */
    suspend fun rollbackTo(profileId: String, directory: String): Boolean {
        api.executeCommand("/ip/hotspot/profile/set", mapOf(".id" to profileId, "html-directory" to directory)).getOrThrow()
        return profiles().firstOrNull { it.id == profileId }?.htmlDirectory == directory
    }

    private companion object {
        val TEXT = setOf("html", "css", "js", "txt", "json")
    }
}
