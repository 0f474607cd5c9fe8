package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "voucher_template_versions")
data class VoucherTemplateVersion(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val templateName: String,
    val title: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis()
)
