package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A panel sign-in; the password is kept encoded in passEnc and enabled=false blocks the account. */
@Entity(tableName = "panel_accounts")
data class PanelAccount(
    @PrimaryKey val email: String,
    val name: String,
    val passEnc: String,
    val role: String,
    val enabled: Boolean,
    val country: String,
    val routerCount: Int,
    val updatedAt: Long
)

/** The panel settings as one JSON row (id 1), read through AppOptions.fromJson. */
@Entity(tableName = "panel_options")
data class PanelOption(
    @PrimaryKey val id: Int,
    val dataJson: String
)
