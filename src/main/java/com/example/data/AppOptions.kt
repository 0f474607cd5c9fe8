/*
 * Holds the panel's settings as one immutable value and turns them to and from a JSON string.
 * toJson writes every property under a key of the same name, and fromJson reads those same keys
 * back with the same defaults the constructor uses, so a round trip gives back an equal instance.
 * Any key that is missing, or has a value of the wrong type, falls back to its default. An input
 * that cannot be parsed falls back to defaults for every setting.
 */
package com.example.data

import org.json.JSONObject

/**
 * Being a data class, it gets equality and copy(), so one setting changes through copy(name =
 * value) and the other values stay the same. Several settings are kept as text rather than
 * numbers, so a word such as "disable" can be stored in the same field as a count like "10".
 */
data class AppOptions(
    val inviteOnly: Boolean = false,
    val autoApprove: Boolean = false,
    val defaultRole: String = "viewer",
    val passwordMinLength: Int = 6,
    val operatorCanGenerate: Boolean = true,
    val operatorCanAddUser: Boolean = true,
    val operatorCanDelete: Boolean = false,
    val operatorCanReboot: Boolean = false,
    val viewerCanPrint: Boolean = false,
    val hidePrices: Boolean = false,
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = "Maintenance en cours sur le panneau KAWARCONNET+",
    val sessionTimeoutMinutes: String = "disable",
    val appTitle: String = "KAWARCONNET+",
    val tagline: String = "Gestion hotspot MikroTik",
    val supportEmail: String = "support@panel.example",
    val whatsapp: String = "",
    val defaultApiPort: String = "8728",
    val forceSsl: Boolean = false,
    val rejectLanHosts: Boolean = false,
    val hotspotName: String = "KAWARCONNET+",
    val defaultCurrency: String = "CFA",
    val defaultReloadSec: String = "10",
    val defaultIdleTimeout: String = "disable",
    val defaultLiveReport: String = "disable",
    val defaultQty: Int = 50,
    val defaultUserLength: Int = 4,
    val defaultTimeLimit: String = "1h",
    val requireComment: Boolean = false,
    val lockMac: Boolean = false,
    val autoPurgeExpired: Boolean = false,
    val liveBanner: Boolean = true,
    val showRevenue: Boolean = true,
    val compactTables: Boolean = true,
    val rememberPage: Boolean = true
) {
    // Each key must match, character for character, the key read in fromJson. If one side is
    // renamed, the stored value is silently skipped on read and the default comes back.
    fun toJson(): String {
        // Booleans, Ints and Strings go in as JSON booleans, numbers and strings, so fromJson's
        // typed getters read them back unchanged.
        val json = JSONObject()
        json.put("inviteOnly", inviteOnly)
        json.put("autoApprove", autoApprove)
        json.put("defaultRole", defaultRole)
        json.put("passwordMinLength", passwordMinLength)
        json.put("operatorCanGenerate", operatorCanGenerate)
        json.put("operatorCanAddUser", operatorCanAddUser)
        json.put("operatorCanDelete", operatorCanDelete)
        json.put("operatorCanReboot", operatorCanReboot)
        json.put("viewerCanPrint", viewerCanPrint)
        json.put("hidePrices", hidePrices)
        json.put("maintenanceMode", maintenanceMode)
        json.put("maintenanceMessage", maintenanceMessage)
        json.put("sessionTimeoutMinutes", sessionTimeoutMinutes)
        json.put("appTitle", appTitle)
        json.put("tagline", tagline)
        json.put("supportEmail", supportEmail)
        json.put("whatsapp", whatsapp)
        json.put("defaultApiPort", defaultApiPort)
        json.put("forceSsl", forceSsl)
        json.put("rejectLanHosts", rejectLanHosts)
        json.put("hotspotName", hotspotName)
        json.put("defaultCurrency", defaultCurrency)
        json.put("defaultReloadSec", defaultReloadSec)
        json.put("defaultIdleTimeout", defaultIdleTimeout)
        json.put("defaultLiveReport", defaultLiveReport)
        json.put("defaultQty", defaultQty)
        json.put("defaultUserLength", defaultUserLength)
        json.put("defaultTimeLimit", defaultTimeLimit)
        json.put("requireComment", requireComment)
        json.put("lockMac", lockMac)
        json.put("autoPurgeExpired", autoPurgeExpired)
        json.put("liveBanner", liveBanner)
        json.put("showRevenue", showRevenue)
        json.put("compactTables", compactTables)
        json.put("rememberPage", rememberPage)
        // Gives compact JSON on one line. Key order is whatever JSONObject keeps and should not be
        // relied on.
        return json.toString()
    }

    companion object {
        /**
         * Never throws and never returns null, so callers can pass an unset stored value straight
         * in.
         */
        fun fromJson(jsonStr: String?): AppOptions {
            // Null, "" and whitespace-only input all mean no settings have been saved yet, so the
            // defaults are returned without trying to parse.
            if (jsonStr.isNullOrBlank()) return AppOptions()
            // Keys in the input that are not listed below are ignored, so a stored JSON with extra
            // keys still loads.
            return try {
                // optString converts non-string values to text, so a stored number 10 under
                // sessionTimeoutMinutes reads back as "10".
                val json = JSONObject(jsonStr)
                val timeout = json.optString("sessionTimeoutMinutes", "disable")

                // Each getter's fallback repeats the constructor default, and the two must be
                // changed together. optBoolean accepts a real boolean or the text "true"/"false";
                // other values give the fallback. optInt converts numbers and numeric text, so a
                // stored 7.9 becomes 7 and "12" becomes 12, while "abc" gives the fallback.
                AppOptions(
                    inviteOnly = json.optBoolean("inviteOnly", false),
                    autoApprove = json.optBoolean("autoApprove", false),
                    defaultRole = json.optString("defaultRole", "viewer"),
                    passwordMinLength = json.optInt("passwordMinLength", 6),
                    operatorCanGenerate = json.optBoolean("operatorCanGenerate", true),
                    operatorCanAddUser = json.optBoolean("operatorCanAddUser", true),
                    operatorCanDelete = json.optBoolean("operatorCanDelete", false),
                    operatorCanReboot = json.optBoolean("operatorCanReboot", false),
                    viewerCanPrint = json.optBoolean("viewerCanPrint", false),
                    hidePrices = json.optBoolean("hidePrices", false),
                    maintenanceMode = json.optBoolean("maintenanceMode", false),
                    maintenanceMessage = json.optString("maintenanceMessage", "Maintenance en cours sur le panneau KAWARCONNET+"),
                    sessionTimeoutMinutes = timeout,
                    appTitle = json.optString("appTitle", "KAWARCONNET+"),
                    tagline = json.optString("tagline", "Gestion hotspot MikroTik"),
                    supportEmail = json.optString("supportEmail", "support@panel.example"),
                    whatsapp = json.optString("whatsapp", ""),
                    defaultApiPort = json.optString("defaultApiPort", "8728"),
                    forceSsl = json.optBoolean("forceSsl", false),
                    rejectLanHosts = json.optBoolean("rejectLanHosts", false),
                    hotspotName = json.optString("hotspotName", "KAWARCONNET+"),
                    defaultCurrency = json.optString("defaultCurrency", "CFA"),
                    defaultReloadSec = json.optString("defaultReloadSec", "10"),
                    defaultIdleTimeout = json.optString("defaultIdleTimeout", "disable"),
                    defaultLiveReport = json.optString("defaultLiveReport", "disable"),
                    defaultQty = json.optInt("defaultQty", 50),
                    defaultUserLength = json.optInt("defaultUserLength", 4),
                    defaultTimeLimit = json.optString("defaultTimeLimit", "1h"),
                    requireComment = json.optBoolean("requireComment", false),
                    lockMac = json.optBoolean("lockMac", false),
                    autoPurgeExpired = json.optBoolean("autoPurgeExpired", false),
                    liveBanner = json.optBoolean("liveBanner", true),
                    showRevenue = json.optBoolean("showRevenue", true),
                    compactTables = json.optBoolean("compactTables", true),
                    rememberPage = json.optBoolean("rememberPage", true)
                )
            } catch (e: Exception) {
                // Malformed JSON, for example a truncated "{\"inviteOnly\":", lands here. Even the
                // keys that were readable are dropped, and a complete default set of settings is
                // returned.
                AppOptions()
            }
        }
    }
}
