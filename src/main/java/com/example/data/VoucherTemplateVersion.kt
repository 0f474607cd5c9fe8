/*
 * Room row for one saved snapshot of a template: the id is auto-assigned, createdAt is set when
 * the object is built, and templateName is indexed.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "template_versions", indices = [Index("templateName")])
data class VoucherTemplateVersion(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val templateName: String,
    val title: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis()
)
