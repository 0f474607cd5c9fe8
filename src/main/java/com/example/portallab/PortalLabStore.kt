/*
 * Keeps portal projects, their logos and their change history as flat files in a per-scope
 * directory named from a SHA-256 hash of the scope key. Every method but history checks the id
 * before touching a file, and all writes go through write's temp-file-then-rename step.
 */
package com.example.portallab

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistencia LOCAL del laboratorio. Los proyectos viven aislados por alcance (hash del scopeKey).
 * Archivos planos, escritura atómica (.tmp→rename), ids validados, historial acotado a 50 entradas.
 */
class PortalLabStore(root: File, scopeKey: String) {
    private val dir: File
    /**
     * Ids of 8 to 64 letters, digits or hyphens, so an id cannot add dots or path separators to a
     * file name.
     */
    private val idOk = Regex("[a-zA-Z0-9-]{8,64}")

    init {
        // Keeps the first 12 digest bytes as 24 lowercase hex characters; masking with 0xff makes
        // byte -1 print as "ff".
        val h = MessageDigest.getInstance("SHA-256")
            .digest(scopeKey.toByteArray())
            .take(12).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        dir = File(root, "portal-lab/$h").apply { mkdirs() }
    }

    private fun write(f: File, bytes: ByteArray) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the target is deleted and the rename is tried again.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /**
     * Unreadable or malformed project files are skipped, and the newest updatedAt comes first.
     */
    fun list(): List<PortalProject> =
        (dir.listFiles { f -> f.name.endsWith(".portal.json") } ?: emptyArray())
            .mapNotNull { runCatching { PortalProject.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.updatedAt }

    fun load(id: String): PortalProject? {
        if (!idOk.matches(id)) return null
        val f = File(dir, "$id.portal.json"); if (!f.exists()) return null
        return runCatching { PortalProject.fromJson(JSONObject(f.readText())) }.getOrNull()
    }

    fun save(p: PortalProject) {
        require(idOk.matches(p.id))
        write(File(dir, "${p.id}.portal.json"), p.toJson().toString().toByteArray())
    }

    fun delete(id: String) {
        if (!idOk.matches(id)) return
        listOf(".portal.json", ".logo.png", ".history.json").forEach { File(dir, "$id$it").delete() }
    }

    fun logo(id: String): ByteArray? {
        if (!idOk.matches(id)) return null
        val f = File(dir, "$id.logo.png"); return if (f.exists()) f.readBytes() else null
    }

    fun saveLogo(id: String, bytes: ByteArray?) {
        require(idOk.matches(id))
        val f = File(dir, "$id.logo.png")
        if (bytes == null) f.delete() else write(f, bytes)
    }

    fun assets(p: PortalProject): Map<String, ByteArray> {
        val logo = logo(p.id)
        // The logo is offered only when its file exists and the project's hasLogo flag is set.
        return if (logo != null && p.hasLogo) mapOf("assets/logo.png" to logo) else emptyMap()
    }

    fun history(id: String): List<JSONObject> {
        val arr = runCatching { JSONArray(File(dir, "$id.history.json").readText()) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    fun addHistory(id: String, entry: JSONObject) {
        require(idOk.matches(id))
        // The new entry goes first, followed by the 49 newest older ones, so the file holds at
        // most 50.
        val all = listOf(entry) + history(id).take(49)
        write(File(dir, "$id.history.json"), JSONArray(all).toString().toByteArray())
    }
}
