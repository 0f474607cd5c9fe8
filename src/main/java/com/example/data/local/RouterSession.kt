/*
 * Describes one saved router panel session, persisted by Room as a row of panel_sessions, with
 * defaults that fill any setting a caller leaves out and a derived property that reads the
 * password back in plain form.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.crypto.RouterSecret

/**
 * Every setting except ssl is a String, so apiPort and areload hold their numbers as text; name is
 * the primary key, so two sessions cannot share a name.
 */
@Entity(tableName = "panel_sessions")
data class RouterSession(
    @PrimaryKey val name: String,
    val iphost: String = "",
    val userhost: String = "admin",
    val passwdhost: String = "",
    val hotspotname: String = "SKYLINKWIFI+",
    val dnsname: String = "login.example",
    val currency: String = "CFA",
    val areload: String = "10",
    val iface: String = "wlan1",
    val infolp: String = "",
    val idleto: String = "disable",
    val livereport: String = "disable",
    val apiPort: String = "8728",
    val ssl: Boolean = false
) {
    // passwdhost is stored sealed; this returns it decrypted
    val passwordPlain: String get() = RouterSecret.open(passwdhost)
}
