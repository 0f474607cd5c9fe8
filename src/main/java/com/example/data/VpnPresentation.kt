/*
 * Reads VPN display flags and texts from a snapshot, preferring its vpnPresentation object and
 * falling back to settings.presentation only for visibility and texts.
 */
package com.example.data

import org.json.JSONObject

class VpnPresentation(snapshot: CentralSnapshot?) {
    private val legacy = snapshot?.settings?.optJSONObject("presentation") ?: JSONObject()
    private val current = snapshot?.json?.optJSONObject("vpnPresentation")

    val visible: Boolean get() = current?.optBoolean("vpnVisible", false) ?: legacy.optBoolean("vpnVisible", false)
    /**
     * Without a current object these flags are true and legacy is never consulted.
     */
    val homeVisible: Boolean get() = current?.optBoolean("vpnHomeVisible", true) ?: true
    val autoDeploy: Boolean get() = current?.optBoolean("vpnAutoDeploy", true) ?: true
    fun shows(key: String) = current?.optBoolean(key, true) ?: true
    fun text(key: String, fallback: String): String {
        return if (current?.has(key) == true) {
            current.optString(key, fallback).trim()
        } else {
            // A blank legacy text or the stock unavailability sentence yields the fallback.
            legacy.optString(key).trim().takeIf {
                it.isNotEmpty() && it != "Le service VPN n'est pas encore disponible."
            } ?: fallback
        }
    }

    fun disconnectOnly(running: Boolean) = !visible && running
}
