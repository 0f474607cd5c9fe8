/*
 * Stores design documents on disk under a per-scope directory, one folder per design holding
 * design.json, an optional draft.json, a history folder of numbered snapshots and an assets
 * folder. Saving validates the design, copies the previous design.json into history, replaces the
 * file through a temporary-file rename, drops any draft and prunes history to the newest HISTORY
 * snapshots. Assets are checked by signature bytes, a per-format size limit and a per-design quota
 * before being written under a slug-based name. Every per-design path goes through designDir,
 * which rejects ids not matching DESIGN_ID.
 */
package com.example.studio

import java.io.File
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

class StudioLibrary(root: File, scope: String) {
    /**
     * Hashed scope directory; it is not created here, only by markOpened's mkdirs or by the design
     * folders created under it.
     */
    private val dir = scopeDir(root, scope)

    data class Entry(
        val id: String,
        val title: String,
        val wifiName: String,
        val updatedAt: Long,
        val revision: Int,
    )

    /**
     * Yields one entry per subfolder whose name matches DESIGN_ID and that holds design.json,
     * newest modification time first; a missing or unlistable directory gives an empty list.
     */
    fun list(): List<Entry> {
        return (dir.listFiles() ?: emptyArray())
            .filter { it.isDirectory && it.name.matches(DESIGN_ID) }
            .mapNotNull { d ->
                val file = File(d, "design.json")
                if (!file.exists()) return@mapNotNull null
                // A parse failure keeps the entry with a placeholder title and empty wifi name, so
                // unreadable designs still appear and still count toward MAX_DESIGNS.
                val design = runCatching { StudioDesign.fromJson(file.readText()) }.getOrNull()
                Entry(
                    id = d.name,
                    title = design?.str("title") ?: "(design illisible)",
                    wifiName = design?.str("info.wifiName") ?: "",
                    updatedAt = file.lastModified(),
                    revision = revision(d.name),
                )
            }
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Highest snapshot number in history, or 0 when history is empty or absent.
     */
    fun revision(id: String): Int = revisions(id).maxOrNull() ?: 0

    fun lastOpened(): String? {
        return runCatching {
            val s = File(dir, "active.txt").readText()
            // The stored text is used untrimmed, so anything beyond the bare id fails the match; a
            // missing file throws inside runCatching and gives null.
            if (s.matches(DESIGN_ID) && File(designDir(s), "design.json").exists()) s else null
        }.getOrNull()
    }

    fun markOpened(id: String) {
        // Called only for its id check, so an invalid id throws before anything is written.
        designDir(id)
        dir.mkdirs()
        File(dir, "active.txt").writeText(id)
    }

    @Synchronized
    fun saveDraft(id: String, design: StudioDesign) {
        val json = design.toJson()
        // Caps the draft at 2 MiB measured as encoded bytes, not characters.
        require(json.toByteArray().size <= 2 * 1024 * 1024)
        // Writing to draft.tmp and renaming keeps a partly written draft from replacing
        // draft.json.
        val tmp = File(designDir(id), "draft.tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(File(designDir(id), "draft.json"))) error("Sauvegarde du brouillon impossible.")
    }

    fun hasDraft(id: String) = File(designDir(id), "draft.json").exists()

    fun loadEditable(id: String): StudioDesign {
        val draft = File(designDir(id), "draft.json")
        // A draft takes precedence over the committed design and is parsed through fromLocalDraft
        // rather than fromJson.
        return if (draft.exists()) StudioDesign.fromLocalDraft(draft.readText()) else load(id)
    }

    fun discardDraft(id: String) {
        File(designDir(id), "draft.json").delete()
    }

    fun create(design: StudioDesign = StudioDesign.defaults()): String {
        if (list().size >= MAX_DESIGNS) throw LibraryException("Bibliothèque pleine : supprimez un design avant d’en créer un autre.")
        // A random UUID without dashes is lowercase hex, so its first 20 characters always match
        // DESIGN_ID.
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        designDir(id).mkdirs()
        assetsDir(id).mkdirs()
        historyDir(id).mkdirs()
        // design.json does not exist yet, so this first save creates no history snapshot.
        save(id, design)
        return id
    }

    fun load(id: String): StudioDesign {
        val file = File(designDir(id), "design.json")
        if (!file.exists()) throw LibraryException("Design introuvable.")
        return StudioDesign.fromJson(file.readText())
    }

    /** Versionnage + sauvegarde atomique. Retourne la nouvelle révision. */
    @Synchronized
    fun save(id: String, design: StudioDesign): Int {
        // Only the validated copy is written.
        val valid = design.validated()
        val file = File(designDir(id), "design.json")
        historyDir(id).mkdirs()
        assetsDir(id).mkdirs()
        if (file.exists()) {
            // Snapshot numbers continue from the highest existing one, e.g. history 0003..0007
            // makes the old file 0008.json; the copy is taken before replacement so it survives a
            // failed rename.
            val next = revision(id) + 1
            file.copyTo(File(historyDir(id), "%04d.json".format(next)), overwrite = true)
        }
        val tmp = File(designDir(id), "design.json.tmp")
        tmp.writeText(valid.toJson(pretty = true))
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw LibraryException("Remplacement du fichier impossible ; la version précédente est conservée.")
        }
        // The draft is removed only after the new design.json is in place.
        discardDraft(id)
        // Purge de l'historique au-delà de HISTORY révisions.
        historyDir(id).listFiles().orEmpty().filter { it.name.endsWith(".json") }
            .sortedBy { it.nameWithoutExtension.toIntOrNull() ?: 0 }
            .dropLast(HISTORY)
            .forEach { it.delete() }
        // Returns the highest snapshot number, which is that of the previous version; a first save
        // returns 0.
        return revision(id)
    }

    fun revisions(id: String): List<Int> {
        return historyDir(id).listFiles().orEmpty()
            .filter { it.name.endsWith(".json") }
            .mapNotNull { it.nameWithoutExtension.toIntOrNull() }
            .sorted()
    }

    fun loadRevision(id: String, rev: Int): StudioDesign {
        val file = File(historyDir(id), "%04d.json".format(rev))
        if (!file.exists()) throw LibraryException("Version introuvable.")
        return StudioDesign.fromJson(file.readText())
    }

    /**
     * Going through save snapshots the current design first, so a restore can itself be restored.
     */
    fun restore(id: String, rev: Int): Int = save(id, loadRevision(id, rev))

    fun duplicate(id: String): String {
        val src = load(id).copy()
        // The suffixed title is cut to 120 characters.
        src.set("title", (src.str("title") + " (copie)").take(120))
        // create applies the MAX_DESIGNS limit and writes the copy before any asset is copied.
        val newId = create(src)
        // Copier les assets.
        assetsDir(id).listFiles().orEmpty().forEach { it.copyTo(File(assetsDir(newId), it.name), overwrite = true) }
        return newId
    }

    fun delete(id: String) {
        // Removes history and assets too; a stale active.txt then yields null from lastOpened
        // because design.json is gone.
        designDir(id).deleteRecursively()
    }

    fun exportJson(id: String): String = load(id).toJson(pretty = true)

    fun importJson(json: String): String {
        // The imported design still passes through validated via create and save.
        val design = StudioDesign.fromJson(json)
        return create(design)
    }

    // --- Assets ---

    fun assets(id: String): Map<String, ByteArray> {
        // Every matching asset is read fully into memory.
        return assetsDir(id).listFiles().orEmpty()
            .filter { it.isFile && it.name.matches(StudioSchema.ASSET_NAME) }
            .associate { it.name to it.readBytes() }
    }

    fun assetNames(id: String): Set<String> {
        return assetsDir(id).listFiles().orEmpty()
            .filter { it.isFile && it.name.matches(StudioSchema.ASSET_NAME) }
            .map { it.name }.toSet()
    }

    fun assetSizes(id: String): Map<String, Long> {
        // Unlike assetNames, this counts every file, so the quota includes files whose names fail
        // ASSET_NAME.
        return assetsDir(id).listFiles().orEmpty().filter { it.isFile }.associate { it.name to it.length() }
    }

    /** Ajoute un asset ; retourne son nom interne. Lève si trop volumineux. */
    fun putAsset(id: String, label: String, bytes: ByteArray): String {
        // The format comes from the content, never from the label.
        val format = detectFormat(bytes) ?: throw LibraryException("Format non reconnu : utilisez PNG, JPG, WebP, MP4 ou WOFF/WOFF2.")
        val limit = when (format) {
            "woff", "woff2" -> MAX_FONT
            "mp4" -> MAX_VIDEO
            else -> MAX_IMAGE
        }
        // The limit is shown in whole MiB, e.g. 5242880 / 1024 / 1024 = 5.
        if (bytes.size > limit) throw LibraryException("Fichier trop volumineux (maximum ${limit / 1024 / 1024} Mo pour ce format).")
        val used = assetSizes(id).values.sum()
        // Example: 38 MiB already stored plus a 3 MiB file gives 41 MiB, over the 40 MiB quota, so
        // it is rejected.
        if (used + bytes.size > MAX_DESIGN_BYTES) throw LibraryException("Quota du design dépassé (40 Mo de médias).")
        assetsDir(id).mkdirs()
        var name = "${slug(label)}.$format"
        var i = 2
        while (File(assetsDir(id), name).exists()) {
            // On collision the slug is cut to 36 characters and numbered, e.g. logo.png exists so
            // logo-2.png, then logo-3.png.
            name = "${slug(label).take(36)}-$i.$format"
            i++
        }
        require(name.matches(StudioSchema.ASSET_NAME)) { "Nom d’asset invalide." }
        File(assetsDir(id), name).writeBytes(bytes)
        return name
    }

    fun deleteAsset(id: String, name: String) {
        // Checking the name against ASSET_NAME keeps deletion inside the assets folder.
        require(name.matches(StudioSchema.ASSET_NAME)) { "Nom d’asset invalide." }
        File(assetsDir(id), name).delete()
    }

    // --- Rendu ---

    /** Diagnostics + fichiers exportés. */
    fun diagnostics(id: String, design: StudioDesign = load(id)): StudioRenderer.Diagnostics {
        // The default argument loads the saved design; passing an unsaved design lets diagnostics
        // run on edits, with asset names only.
        return StudioRenderer.diagnostics(design, assetNames(id))
    }

    fun exportFiles(id: String, design: StudioDesign = load(id)): LinkedHashMap<String, ByteArray> {
        // Unlike diagnostics, rendering receives the asset bytes.
        return StudioRenderer.files(design, assets(id))
    }

    // --- Répertoires ---

    private fun designDir(id: String): File {
        // Every per-design path is built here, so an id that fails DESIGN_ID never reaches the
        // file system.
        require(id.matches(DESIGN_ID)) { "Identifiant de design invalide." }
        return File(dir, id)
    }

    private fun assetsDir(id: String) = File(designDir(id), "assets")
    private fun historyDir(id: String) = File(designDir(id), "history")

    /**
     * Extends IllegalStateException, while require failures throw IllegalArgumentException.
     */
    class LibraryException(message: String) : IllegalStateException(message)

    companion object {
        const val HISTORY = 10
        const val MAX_DESIGNS = 60
        const val MAX_DESIGN_BYTES = 40L * 1024L * 1024L
        const val MAX_IMAGE = 5L * 1024L * 1024L
        const val MAX_VIDEO = 20L * 1024L * 1024L
        const val MAX_FONT = 2L * 1024L * 1024L
        val DESIGN_ID = Regex("[a-f0-9]{20}")

        fun scopeDir(root: File, scope: String): File {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest((scope.ifBlank { "local" }).toByteArray())
            // The first 12 digest bytes become 24 lowercase hex characters, giving
            // root/studio/<hash>.
            val hash = digest.take(12).joinToString("") { "%02x".format(it) }
            return File(File(root, "studio"), hash)
        }

        fun detectFormat(bytes: ByteArray): String? {
            // At least 12 bytes are needed because the WebP test reads offsets 8 to 11.
            if (bytes.size < 12) return null
            // Masking turns the signed byte into 0..255 so it can be compared with the hex
            // literals.
            fun b(i: Int) = bytes[i].toInt() and 0xFF
            return when {
                b(0) == 0x89 && b(1) == 0x50 && b(2) == 0x4E && b(3) == 0x47 -> "png"
                b(0) == 0xFF && b(1) == 0xD8 && b(2) == 0xFF -> "jpg"
                String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
                String(bytes, 4, 4, Charsets.US_ASCII) == "ftyp" -> "mp4"
                String(bytes, 0, 4, Charsets.US_ASCII) == "wOFF" -> "woff"
                String(bytes, 0, 4, Charsets.US_ASCII) == "wOF2" -> "woff2"
                else -> null
            }
        }

        fun slug(label: String): String {
            val normalized = Normalizer.normalize(label.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            // Combining marks left by NFD are stripped and each run of other characters becomes
            // one dash, e.g. "Élan Vital!" becomes "elan-vital".
            val raw = normalized.replace(Regex("\\p{Mn}+"), "")
                .replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40)
            // After trimming, raw starts with a letter or digit unless empty, so an empty slug
            // becomes "asset-", then "asset" once the dash is trimmed.
            val prefixed = if (raw.isEmpty() || !Character.isLetterOrDigit(raw[0])) "asset-" + raw else raw
            return prefixed.trimEnd('-').ifEmpty { "asset" }
        }
    }
}
