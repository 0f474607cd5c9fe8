/*
 * Keeps voucher templates and their saved snapshots through Room, with saveVersioned tying the
 * reads and inserts together. It validates the template and picks the name to store it under. It
 * then records the current state of an existing template that has no history. If nothing changed,
 * it stops there; otherwise it replaces the row and appends a new snapshot. getVersions lists
 * snapshots newest first by createdAt.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.templates.TemplateArchive
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface TemplateDao {
    @Query("SELECT * FROM voucher_templates")
    fun getAllTemplates(): Flow<List<VoucherTemplate>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(template: VoucherTemplate)

    @Delete
    suspend fun deleteTemplate(template: VoucherTemplate)

    @Query("SELECT * FROM voucher_templates WHERE name = :name LIMIT 1")
    suspend fun getTemplate(name: String): VoucherTemplate?

    @Query("SELECT * FROM voucher_template_versions WHERE templateName = :name ORDER BY createdAt DESC")
    suspend fun getVersions(name: String): List<VoucherTemplateVersion>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVersion(version: VoucherTemplateVersion)

    /**
     * Saves the template and records a version. Protected names are stored under a fresh name,
     * and an existing template without history gets its current state recorded first.
     */
    suspend fun saveVersioned(template: VoucherTemplate): VoucherTemplate {
        TemplateArchive.validate(template)
        // A protected name is never overwritten: the template is saved as "tpl_" plus a random
        // UUID, so every save of one creates a separate new template.
        val target = if (TemplateArchive.isProtected(template.name)) {
            template.copy(name = "tpl_" + UUID.randomUUID())
        } else {
            template
        }
        val existing = getTemplate(target.name)
        val versions = getVersions(target.name)
        // Backfills history so the state being overwritten stays retrievable from getVersions.
        if (existing != null && versions.isEmpty()) {
            insertVersion(
                VoucherTemplateVersion(
                    templateName = existing.name,
                    title = existing.title,
                    content = existing.content
                )
            )
        }
        // Data class equality compares name, title and content, so an identical save writes
        // nothing and adds no snapshot.
        if (existing == target) return target
        insertTemplate(target)
        insertVersion(
            VoucherTemplateVersion(
                templateName = target.name,
                title = target.title,
                content = target.content
            )
        )
        return target
    }
}
