/*
 * Turns the app's state into one password-protected archive and back again. build collects router
 * sessions (with plaintext passwords), store rows minus the excluded kinds, voucher templates and
 * the listed shared preferences into a JSONObject. encrypt gzips that JSON and seals it with
 * AES-GCM under a PBKDF2-derived key, and save writes the bytes to a test directory, MediaStore or
 * app storage. On the way back, read loads the bytes from a Uri and decrypt checks the header and
 * the tag, then unzips. summary counts the entries and restore adds only what the device lacks, so
 * the expected order is build, encrypt, save, and then read, decrypt, summary or restore.
 */
package com.example.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import com.example.crypto.RouterSecret
import com.example.data.RouterLocalStore
import com.example.data.VoucherTemplate
import com.example.data.local.RouterSession
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sauvegarde complète chiffrée : UN seul fichier qui contient tout.
 *
 * Format du fichier : "KCBAK1" + sel(16) + iv(12) + GCM(gzip(json)). Le json enveloppe aussi les
 * mots de passe des routeurs rendus lisibles — d'où le CHIFFREMENT OBLIGATOIRE.
 */
object FullBackup {

    /**
     * MAGIC is both the plain header and the GCM associated data, so changing it makes every
     * existing archive fail the header check in decrypt.
     */
    const val MAGIC = "KCBAK1"

    /** Types de lignes du magasin exclus de la sauvegarde. */
    val EXCLUDED_KINDS = setOf("read", "users", "sync")

    /**
     * build exports only these preference files and restore imports only these. A file not in this
     * list is neither saved nor restored, even if an archive contains it.
     */
    val PREFS = listOf(
        "kawar_sales_points", "kawar_ticket_quick", "kawar_router_fingerprints",
        "kawar_tls_pins", "kawar_ui_language", "kawar_daily_usage",
    )

    /**
     * PBKDF2-HMAC-SHA256 with 210000 iterations gives a 256-bit AES key. encrypt and decrypt must
     * use the same count and length, or no archive opens.
     */
    private fun key(password: CharArray, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = javax.crypto.spec.PBEKeySpec(password, salt, 210_000, 256)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }

    fun encrypt(json: JSONObject, password: CharArray): ByteArray {
        // Passwords under 6 characters are rejected with IllegalArgumentException before any
        // compression or key derivation.
        require(password.size >= 6) { "Mot de passe de sauvegarde : 6 caractères minimum." }
        // use closes the GZIPOutputStream before toByteArray runs, which writes the gzip trailer.
        // Reading the buffer earlier would give a truncated stream.
        val gz = ByteArrayOutputStream().also { o ->
            java.util.zip.GZIPOutputStream(o).use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        // A fresh random salt and IV on each call mean the same JSON and password produce
        // different bytes every time.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag is appended by doFinal to the end of the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        c.updateAAD(MAGIC.toByteArray(Charsets.UTF_8))
        // The layout is 6 header bytes, a 16-byte salt, a 12-byte IV, then the ciphertext plus a
        // 16-byte tag. For example, 1000 gzip bytes give 6+16+12+1016 = 1050 bytes.
        return MAGIC.toByteArray(Charsets.UTF_8) + salt + iv + c.doFinal(gz)
    }

    fun decrypt(bytes: ByteArray, password: CharArray): JSONObject {
        // The file must be longer than 34 bytes (6+16+12) and start with the header. A 34-byte
        // file fails here with IllegalArgumentException.
        require(bytes.size > MAGIC.length + 16 + 12 &&
            String(bytes, 0, MAGIC.length, Charsets.UTF_8) == MAGIC) { "Ce fichier n'est pas une sauvegarde KAWAR CONNECT+." }
        val salt = bytes.copyOfRange(MAGIC.length, MAGIC.length + 16)
        // The IV sits at offsets 22 up to 34, and everything after it is ciphertext plus tag.
        val iv = bytes.copyOfRange(MAGIC.length + 16, MAGIC.length + 28)
        val rest = bytes.copyOfRange(MAGIC.length + 28, bytes.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        // The header is fed as associated data, so the tag check covers the header as well as the
        // body.
        c.updateAAD(MAGIC.toByteArray(Charsets.UTF_8))
        val plain = try {
            c.doFinal(rest)
        } catch (_: javax.crypto.AEADBadTagException) {
            throw IllegalArgumentException("Mot de passe de sauvegarde incorrect (ou fichier abîmé).")
        }
        val gz = java.util.zip.GZIPInputStream(ByteArrayInputStream(plain))
            .use { it.readBytes().toString(Charsets.UTF_8) }
        return JSONObject(gz)
    }

    /** Construit le document complet (routeurs avec mots de passe, magasin, préférences). */
    fun build(
        context: Context,
        store: RouterLocalStore,
        sessions: List<RouterSession>,
        templates: List<VoucherTemplate>,
        owner: String?,
    ): JSONObject {
        // The store drops excluded kinds on export, and restore filters on the "k" field again.
        val rows = JSONArray().apply { store.exportRows(EXCLUDED_KINDS).forEach { put(it) } }
        val routers = JSONArray().apply {
            sessions.forEach { s ->
                put(JSONObject()
                    .put("name", s.name).put("iphost", s.iphost).put("userhost", s.userhost)
                    .put("password", runCatching { s.passwordPlain }.getOrDefault("")) // compte protégé : en clair à neuf SEULEMENT dans l'archive chiffrée
                    .put("hotspotname", s.hotspotname).put("dnsname", s.dnsname)
                    .put("currency", s.currency).put("areload", s.areload).put("iface", s.iface)
                    .put("infolp", s.infolp).put("idleto", s.idleto)
                    .put("livereport", s.livereport).put("apiPort", s.apiPort).put("ssl", s.ssl))
            }
        }
        val tpls = JSONArray().apply {
            templates.forEach { t -> put(JSONObject()
                .put("name", t.name).put("title", t.title).put("content", t.content)) }
        }
        val prefs = JSONObject()
        PREFS.forEach { pref ->
            val p = JSONObject()
            // Each value is wrapped under its runtime class's simple name, and restore reads the
            // same tags. For example, an Int 3 becomes {"Integer":3} and a string set becomes
            // {"set":[...]}. Any other type is silently dropped.
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).all.forEach { (k, v) ->
                if (v == null) return@forEach
                when (v) {
                    is Set<*> -> p.put(k, JSONObject().put("set", JSONArray(v.map { it.toString() })))
                    is Boolean, is Int, is Long, is Float, is String ->
                        p.put(k, JSONObject().put(v::class.java.simpleName, v))
                    else -> {}
                }
            }
            // Every listed preference file gets an entry, even when it is empty.
            prefs.put(pref, p)
        }
        // createdAt holds epoch milliseconds, and a null owner is stored as an empty string.
        return JSONObject()
            .put("format", 1).put("createdAt", System.currentTimeMillis())
            .put("owner", owner ?: "").put("app", "1.9.8")
            .put("routers", routers).put("rows", rows).put("templates", tpls).put("prefs", prefs)
    }

    /**
     * bytes is supplied by the caller rather than derived from the JSON.
     */
    data class Summary(val routers: Int, val rows: Int, val templates: Int, val bytes: Int)

    /**
     * A missing array counts as 0.
     */
    fun summary(json: JSONObject, bytes: Int) = Summary(
        json.optJSONArray("routers")?.length() ?: 0,
        json.optJSONArray("rows")?.length() ?: 0,
        json.optJSONArray("templates")?.length() ?: 0,
        bytes,
    )

    @Volatile var testDir: File? = null  // injecté par les tests unitaires (pas d'Android)

    /** Enregistre le fichier chiffré dans Documents/KAWAR CONNECT+/sauvegardes/ (ou privé app). */
    fun save(context: Context, name: String, bytes: ByteArray): String {
        testDir?.let { dir ->
            dir.mkdirs()
            // A file with the same name is overwritten.
            File(dir, name).writeBytes(bytes)
            return File(dir, name).absolutePath
        }
        // On API 29 and above, a row is inserted into MediaStore under Documents. The returned
        // string is a display path, not an absolute file path.
        if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                put(MediaStore.Downloads.RELATIVE_PATH, "Documents/KAWAR CONNECT+/sauvegardes")
            }
            val uri = context.contentResolver.insert(MediaStore.Files.getContentUri("external"), cv)
                ?: error("Impossible de créer la sauvegarde.")
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: error("Impossible d'écrire la sauvegarde.")
            return "Documents/KAWAR CONNECT+/sauvegardes/$name"
        }
        // Below API 29, the file goes to the app-specific external directory, or to internal
        // filesDir when external storage is unavailable.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "sauvegardes")
        dir.mkdirs()
        File(dir, name).writeBytes(bytes)
        return File(dir, name).absolutePath
    }

    /**
     * The whole file is read into memory, and a null stream raises IllegalStateException.
     */
    fun read(context: Context, uri: android.net.Uri): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Fichier illisible.")

    /**
     * Restauration ADDITIVE : tout ce qui n'existe pas sur ce téléphone est ajouté, rien n'est
     * effacé (les préférences existantes sont conservées).
     */
    @Suppress("LongParameterList")
    suspend fun restore(
        context: Context, json: JSONObject, store: RouterLocalStore,
        hasSession: suspend (String) -> Boolean, addSession: suspend (RouterSession) -> Unit,
        hasTemplate: suspend (String) -> Boolean, addTemplate: suspend (VoucherTemplate) -> Unit,
    ): String {
        // The counters count only items actually added, and they feed the returned message.
        var routers = 0; var rows = 0; var tpls = 0
        json.optJSONArray("routers")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val name = o.getString("name")
                // Routers are matched by name only, so an existing router with the same name is
                // kept unchanged even if its fields differ.
                if (hasSession(name)) continue
                // The plain password is sealed again through RouterSecret.seal before storing.
                // Missing fields take defaults, such as apiPort "8728" and iface "wlan1".
                addSession(RouterSession(
                    name = name, iphost = o.optString("iphost"), userhost = o.optString("userhost", "admin"),
                    passwdhost = RouterSecret.seal(o.optString("password")), hotspotname = o.optString("hotspotname"), dnsname = o.optString("dnsname"),
                    currency = o.optString("currency", "CFA"), areload = o.optString("areload", "10"),
                    iface = o.optString("iface", "wlan1"), infolp = o.optString("infolp"),
                    idleto = o.optString("idleto", "disable"), livereport = o.optString("livereport", "disable"),
                    apiPort = o.optString("apiPort", "8728"), ssl = o.optBoolean("ssl")))
                routers++
            }
        }
        json.optJSONArray("rows")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // Excluded kinds are skipped again, so "read", "users" or "sync" rows in an
                // archive are never imported.
                if (o.optString("k") in EXCLUDED_KINDS) continue
                // s, k, i and v are required, and a missing one throws JSONException, aborting
                // restore with earlier items already added. u defaults to 0, and a row counts only
                // when importRow reports a change.
                val changed = store.importRow(o.getString("s"), o.getString("k"), o.getString("i"),
                    o.getJSONObject("v"), o.optLong("u"))
                if (changed) rows++
            }
        }
        json.optJSONArray("templates")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val name = o.getString("name")
                // Templates are matched by name only, like routers.
                if (hasTemplate(name)) continue
                addTemplate(VoucherTemplate(name = name, title = o.optString("title"), content = o.optString("content")))
                tpls++
            }
        }
        json.optJSONObject("prefs")?.let { ps ->
            PREFS.forEach { pref ->
                val p = ps.optJSONObject(pref) ?: return@forEach
                val sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
                val existing = sp.all
                val ed = sp.edit()
                p.keys().forEach { k ->
                    if (k in existing) return@forEach // l'appareil avait déjà une valeur : on ne l'écrase pas
                    val v = p.getJSONObject(k)
                    when {
                        // These tags must match the names build writes, where an Int's class name
                        // is "Integer". A Float is read as a double and narrowed, and an unknown
                        // tag leaves the key out.
                        v.has("set") -> ed.putStringSet(k, List(v.getJSONArray("set").length()) {
                            v.getJSONArray("set").getString(it) }.toSet())
                        v.has("Boolean") -> ed.putBoolean(k, v.getBoolean("Boolean"))
                        v.has("Integer") -> ed.putInt(k, v.getInt("Integer"))
                        v.has("Long") -> ed.putLong(k, v.getLong("Long"))
                        v.has("Float") -> ed.putFloat(k, v.getDouble("Float").toFloat())
                        v.has("String") -> ed.putString(k, v.getString("String"))
                    }
                }
                // commit writes each preference file synchronously before moving on to the next
                // one.
                ed.commit()
            }
        }
        return "$routers routeur(s), $rows donnée(s) (ventes, recettes, archives…) et $tpls modèle(s) " +
            "de tickets restaurés. Rien n'a été effacé."
    }
}
