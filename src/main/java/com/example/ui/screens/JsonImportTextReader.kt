/*
 * Reads a content URI's whole stream into memory in buffer-sized chunks and decodes the bytes as
 * UTF-8, enforcing a size cap as it goes.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

internal class JsonImportTextReader(
    private val ctx: Context,
    private val uri: Uri,
) {
    fun read(): String = ctx.contentResolver.openInputStream(uri)!!.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Refuse documents larger than 2 MiB.
            if (output.size() + read > 2 * 1024 * 1024) {
                throw IllegalArgumentException("Document trop volumineux.")
            }
            output.write(buffer, 0, read)
        }
        output.toString("UTF-8")
    }
}
