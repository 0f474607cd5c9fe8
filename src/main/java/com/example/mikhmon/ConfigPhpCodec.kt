/*
 * Converts between a list of session settings plus an admin credential pair and PHP source text
 * that fills `$data` with arrays of single-quoted strings. serializeConfigPhp writes the admin
 * block first and then one block per session, escaping every value with phpStr. parseConfigPhp
 * finds the blocks with regexes and undoes that escaping with phpUnstr, so text written by one is
 * read back by the other. parseStream just reads a whole stream as text and passes it on. apiPort
 * and ssl are neither written nor read, so after a round trip they hold their defaults.
 */
package com.example.mikhmon

import com.example.crypto.MikhmonCipher
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object ConfigPhpCodec {
    data class SessionConfig(
        val name: String,
        val iphost: String = "",
        val userhost: String = "admin",
        val passwdhost: String = "",
        val hotspotname: String = "NOVANET+",
        val dnsname: String = "novanet.example",
        val currency: String = "CFA",
        val areload: String = "10",
        val iface: String = "wlan1",
        val infolp: String = "",
        val idleto: String = "disable",
        val livereport: String = "disable",
        val apiPort: String = "8728",
        val ssl: Boolean = false
    ) { val passwordPlain: String get() = MikhmonCipher.decrypt(passwdhost) }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; for example it's becomes it\'s and a\b becomes a\\b.
     */
    private fun phpStr(s: String): String = s.replace("\\", "\\\\").replace("'", "\\'")

    private val phpEscape = Regex("\\\\([\\\\'])")

    /**
     * Reverses phpStr: a backslash followed by a backslash or a quote becomes that character, and
     * any other backslash pair is kept as written, so a\\b reads back as a\b.
     */
    private fun phpUnstr(s: String): String = phpEscape.replace(s) { it.groupValues[1] }

    fun serializeConfigPhp(sessions: List<SessionConfig>, adminUser: String = "novanet", adminPassEnc: String = "cWlibGRn"): String {
        val sb = StringBuilder("<?php\n\$data['mikhmon'] = array (\n")
        sb.append("  'user' => '${phpStr(adminUser)}',\n  'pass' => '${phpStr(adminPassEnc)}',\n);\n")
        // A session whose name equals the admin key in any letter case is left out, so it cannot
        // produce a second admin block that parsing would take as the credentials.
        sessions.filterNot { it.name.equals("mikhmon", true) }.forEach { s ->
            sb.append("\$data['${phpStr(s.name)}'] = array (\n")
            sb.append("  'iphost' => '${phpStr(s.iphost)}',\n  'userhost' => '${phpStr(s.userhost)}',\n  'passwdhost' => '${phpStr(s.passwdhost)}',\n")
            sb.append("  'hotspotname' => '${phpStr(s.hotspotname)}',\n  'dnsname' => '${phpStr(s.dnsname)}',\n  'currency' => '${phpStr(s.currency)}',\n")
            sb.append("  'areload' => '${phpStr(s.areload)}',\n  'iface' => '${phpStr(s.iface)}',\n  'infolp' => '${phpStr(s.infolp)}',\n")
            sb.append("  'idleto' => '${phpStr(s.idleto)}',\n  'livereport' => '${phpStr(s.livereport)}',\n);\n")
        }
        return sb.toString()
    }

    fun parseConfigPhp(content: String): Pair<List<SessionConfig>, Pair<String, String>?> {
        val sessions = mutableListOf<SessionConfig>()
        var adminCred: Pair<String, String>? = null
        // Keys may contain escaped characters, DOT_MATCHES_ALL lets a body span lines, and the
        // lazy body ends at the first ");" after the opening parenthesis.
        val regex = Regex("\\\$data\\['((?:[^'\\\\]|\\\\.)+)'\\]\\s*=\\s*array\\s*\\((.*?)\\);", RegexOption.DOT_MATCHES_ALL)
        // Values may be empty but keys may not; text that is not a 'key' => 'value' pair is
        // ignored, so missing fields fall back to the defaults below.
        val kv = Regex("'((?:[^'\\\\]|\\\\.)+)'\\s*=>\\s*'((?:[^'\\\\]|\\\\.)*)'")
        regex.findAll(content).forEach { m ->
            val sess = phpUnstr(m.groupValues[1]); val body = m.groupValues[2]
            val map = mutableMapOf<String, String>()
            kv.findAll(body).forEach { km -> map[phpUnstr(km.groupValues[1])] = phpUnstr(km.groupValues[2]) }
            // If several admin blocks appear, the last one wins; user defaults to "admin" and pass
            // to an empty string.
            if (sess.equals("mikhmon", true)) {
                adminCred = Pair(map["user"] ?: "admin", map["pass"] ?: "")
            } else {
                sessions.add(SessionConfig(name = sess,
                    iphost = map["iphost"] ?: "", userhost = map["userhost"] ?: "admin",
                    passwdhost = map["passwdhost"] ?: "", hotspotname = map["hotspotname"] ?: "NOVANET+",
                    dnsname = map["dnsname"] ?: "novanet.example", currency = map["currency"] ?: "CFA",
                    areload = map["areload"] ?: "10", iface = map["iface"] ?: "wlan1",
                    infolp = map["infolp"] ?: "", idleto = map["idleto"] ?: "disable",
                    livereport = map["livereport"] ?: "disable"))
            }
        }
        // The credential pair is null when the content has no admin block.
        return Pair(sessions, adminCred)
    }

    fun parseStream(input: InputStream): Pair<List<SessionConfig>, Pair<String, String>?> {
        val content = input.bufferedReader().use { it.readText() }
        return parseConfigPhp(content)
    }
}
