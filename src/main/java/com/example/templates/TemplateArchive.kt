/*
 * Converts voucher templates to and from a JSON envelope tagged with a format string and version
 * 1, and applies a byte-size limit in both directions. The read method buffers a stream up to the
 * limit, decodes it as strict UTF-8, and hands the text to decode. The decode method requires
 * exact key sets and string types, gives the template a fresh id, and then runs validate. The
 * encode method runs validate before serializing.
 */
package com.example.templates

import com.example.data.VoucherTemplate
import com.example.mikhmon.VoucherTemplates
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID

object TemplateArchive {
    /**
     * The top-level keys must match this set exactly, so any extra or missing key rejects the
     * file.
     */
    private val keys = setOf("format", "version", "template")
    private val templateKeys = setOf("title", "content")
    /**
     * This limit is counted in UTF-8 bytes, both for text in encode and decode and for raw bytes
     * in read.
     */
    const val MAX_BYTES = 256_000

    fun isProtected(name: String): Boolean =
        name in setOf("grid80", "default", "thermal", "small") || name.startsWith("remote_")

    fun validate(template: VoucherTemplate) {
        // The name must be 1 to 100 letters, digits, underscores or hyphens. The id that decode
        // generates is "tpl_" plus a 36-character UUID, which is 40 characters and passes this
        // check.
        if (!Regex("[A-Za-z0-9_-]{1,100}").matches(template.name)) throw IllegalArgumentException("Identifiant du modèle invalide.")
        if (template.title.isBlank() || template.title.length > 120) throw IllegalArgumentException("Le titre doit contenir de 1 à 120 caractères.")
        // Any non-null message from the content check becomes the exception text.
        VoucherTemplates.templateError(template.content)?.let { throw IllegalArgumentException(it) }
    }

    fun encode(template: VoucherTemplate): String {
        validate(template)
        val document = JSONObject().put("format", "kawar-voucher-template").put("version", 1)
            .put("template", JSONObject().put("title", template.title).put("content", template.content))
        // The size is checked after pretty-printing with an indent of 2, so the indentation
        // whitespace counts toward the limit.
        return document.toString(2).also { if (it.toByteArray().size > MAX_BYTES) throw IllegalArgumentException("Fichier de modèle trop volumineux.") }
    }

    fun decode(raw: String): VoucherTemplate {
        if (raw.toByteArray().size > MAX_BYTES) throw IllegalArgumentException("Fichier de modèle trop volumineux.")
        val document = JSONObject(raw)
        // Besides the exact key set, format must equal the tag string and version must equal the
        // integer 1.
        if (document.keys().asSequence().toSet() != keys || document.get("format") != "kawar-voucher-template" || document.get("version") != 1) throw IllegalArgumentException("Format ou version de modèle non pris en charge.")
        val data = document.getJSONObject("template")
        if (data.keys().asSequence().toSet() != templateKeys || data.get("title") !is String || data.get("content") !is String) throw IllegalArgumentException("Contenu de modèle invalide.")
        // The file carries no name, so every import gets a new "tpl_" id and then goes through the
        // same validation as encode.
        return VoucherTemplate("tpl_" + UUID.randomUUID(), data.getString("title"), data.getString("content")).also(::validate)
    }

    fun read(input: InputStream): VoucherTemplate {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The check runs before writing, so the buffer never exceeds MAX_BYTES. For example, a
            // 256,001-byte stream fails on its last chunk.
            if (output.size() + count > MAX_BYTES) throw IllegalArgumentException("Fichier de modèle trop volumineux.")
            output.write(buffer, 0, count)
        }
        val bytes = ByteBuffer.wrap(output.toByteArray())
        // Strict decoding: malformed UTF-8 raises instead of being replaced
        val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(bytes).toString()
        // decode checks the size again on the decoded text.
        return decode(text)
    }
}
