/*
 * Room row for one template, keyed by name, so each name is stored once.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "panel_templates")
data class VoucherTemplate(
    @PrimaryKey val name: String,
    val title: String,
    val content: String
)
