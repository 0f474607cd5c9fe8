package com.example.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * Persistance d'un fichier d'archive.
 * Si le fichier ne peut pas être écrit dans le stockage Documents, l'appelant
 * reçoit un chemin dans le stockage de l'application, marqué non durable.
 */
object ArchiveFile {

    /** Répertoire injecté pour les tests hors Android. */
    @Volatile
    var testDir: java.io.File? = null

    /**
     * Écrit les lignes, séparées et terminées par un saut de ligne, dans le
     * fichier nommé.
     */
    fun write(context: Context, name: String, lines: List<String>): Written {
        // An empty list is rejected, so an archive always holds at least one terminated line.
        require(lines.isNotEmpty())
        val content = lines.joinToString("\n", postfix = "\n")
        // When a test directory is set, MediaStore and app storage are both bypassed and the
        // result counts as durable.
        testDir?.let { dir ->
            dir.mkdirs()
            val file = java.io.File(dir, name)
            file.writeText(content)
            return Written(file.absolutePath, durable = true)
        }
        // From Android Q, Documents is reached through MediaStore with a relative path rather than
        // a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DOCUMENTS}/ORBIT LINK+/archives"
                )
            }
            // A null Uri from insert becomes an exception, so no Written is returned for a file
            // that was never created.
            val uri = context.contentResolver.insert(
                MediaStore.Files.getContentUri("external"),
                values
            ) ?: error("Impossible de créer le fichier d'archive.")
            // A null stream also throws; the use block closes the stream even when write fails.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                output.write(content.toByteArray())
                output.flush()
            } ?: error("Impossible d'écrire le fichier d'archive.")
            // The returned location is the relative Documents path, not an absolute path or the
            // content Uri.
            return Written(
                where = "${Environment.DIRECTORY_DOCUMENTS}/ORBIT LINK+/archives/$name",
                durable = true
            )
        }
        // External app storage is preferred; internal storage is used when it is unavailable.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = java.io.File(base, "archives").apply { mkdirs() }
        val file = java.io.File(dir, name)
        file.writeText(content)
        // The size check compares against the UTF-8 byte count, not the character count, so "é"
        // counts as two.
        check(file.length() >= content.toByteArray().size) { "Fichier d'archive incomplet." }
        return Written(file.absolutePath, durable = false)
    }

    data class Written(val where: String, val durable: Boolean)
}
