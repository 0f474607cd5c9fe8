package com.example.mikrotik

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale

// RouterOS API client: socket reading of RouterOS words and their length codec, login hashing
// and hex decoding, and a companion with host checks and generated router setup scripts.
class RouterOsApi(private val host: String? = null) : RouterAcknowledgedBatchTransport {
    private enum class Transport { BINARY, REST }

    private var port: Int = 0

    // ===================== Helpers =====================

    // Decodes the variable-length (1 to 5 bytes) length prefix of a RouterOS word.
    private fun readLength(ins: InputStream): Int {
        val c0 = ins.read()
        if (c0 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")

        return when {
            (c0 and 0x80) == 0x00 -> c0
            (c0 and 0xC0) == 0x80 -> {
                val c1 = ins.read()
                if (c1 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                ((c0 and 0x3F) shl 8) or c1
            }
            (c0 and 0xE0) == 0xC0 -> {
                val c1 = ins.read()
                val c2 = ins.read()
                if (c1 == -1 || c2 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                ((c0 and 0x1F) shl 16) or (c1 shl 8) or c2
            }
            (c0 and 0xF0) == 0xE0 -> {
                val c1 = ins.read()
                val c2 = ins.read()
                val c3 = ins.read()
                if (c1 == -1 || c2 == -1 || c3 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                ((c0 and 0x0F) shl 24) or (c1 shl 16) or (c2 shl 8) or c3
            }
            c0 == 0xF0 -> {
                val c1 = ins.read()
                val c2 = ins.read()
                val c3 = ins.read()
                val c4 = ins.read()
                if (c1 == -1 || c2 == -1 || c3 == -1 || c4 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                (c1 shl 24) or (c2 shl 16) or (c3 shl 8) or c4
            }
            else -> throw IOException("Longueur de mot RouterOS inconnue.")
        }
    }

    private var inputStream: InputStream? = null

    @Volatile
    var lastIoNanos: Long = 0
        private set

    // Reads words until the empty word that ends a sentence.
    internal fun readSentence(): List<String> {
        val ins = inputStream ?: throw EOFException("Socket non connecté")
        val out = ArrayList<String>()
        while (true) {
            val wordLen = readLength(ins)
            if (wordLen == 0) break
            if (wordLen < 0 || wordLen > 16_777_216) {
                throw IOException("Mot RouterOS trop volumineux ou invalide.")
            }

            val b = ByteArray(wordLen)
            var off = 0
            while (off < wordLen) {
                val r = ins.read(b, off, wordLen - off)
                if (r == -1) throw EOFException("Stream fermé par le routeur pendant la lecture du mot")
                off += r
            }
            out.add(String(b, Charsets.UTF_8))
        }
        lastIoNanos = System.nanoTime()
        return out
    }

    private fun rethrow(throwable: Throwable): RuntimeException { throw throwable }

    // Encodes a word length with the RouterOS variable-length prefix.
    private fun writeLength(len: Int, out: OutputStream) {
        when {
            len < 0x80 -> out.write(len)
            len < 0x4000 -> {
                out.write((len shr 8) or 0x80)
                out.write(len and 0xFF)
            }
            len < 0x200000 -> {
                out.write((len shr 16) or 0xC0)
                out.write((len shr 8) and 0xFF)
                out.write(len and 0xFF)
            }
            len < 0x10000000 -> {
                out.write((len shr 24) or 0xE0)
                out.write((len shr 16) and 0xFF)
                out.write((len shr 8) and 0xFF)
                out.write(len and 0xFF)
            }
            else -> {
                out.write(0xF0)
                out.write((len shr 24) and 0xFF)
                out.write((len shr 16) and 0xFF)
                out.write((len shr 8) and 0xFF)
                out.write(len and 0xFF)
            }
        }
    }

    private fun md5LoginResponse(password: String, challenge: ByteArray): String {
        val md = MessageDigest.getInstance("")
        md.update(0.toByte())
        md.update(password.toByteArray(Charsets.UTF_8))
        md.update(challenge)
        val out = md.digest()
        return out.joinToString("") { b -> "".format(b) }
    }

    private fun hexStringToByteArray(input: String): ByteArray {
        val len = input.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(input[i], 16) shl 4) +
                    Character.digit(input[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    companion object {
        data class RepairLine(val label: String, val command: String)

        fun isLanHost(host: String): Boolean {
            val normalized = host.trim().lowercase(Locale.ROOT)
            if (normalized == "localhost" || normalized.startsWith("127.", ignoreCase = false)) return true
            if (normalized.startsWith("10.")) return true
            if (normalized.startsWith("")) return true
            if (normalized.startsWith("172.")) {
                val second = normalized.split(".").getOrNull(1)?.toIntOrNull() ?: 0
                if (second in 16..31) return true
            }
            return false
        }

        fun cleanHost(raw: String): String {
            var host = raw.trim()
            if (host.startsWith("https://", true)) host = host.substring(8)
            if (host.startsWith("http://", true)) host = host.substring(7)
            host = host.substringBefore('/')
            host = host.substringBefore(':')
            return host.trim()
        }

        fun apiUserLines(password: String): List<RepairLine> {
            if (password.isEmpty()) throw IllegalArgumentException("Mot de passe requis.")
            val quoted = if (password.any { !it.isLetterOrDigit() && it !in "" }) {
                "\"" + password.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
            } else password
            return listOf(
                        RepairLine("Groupe (RouterOS v7 uniquement)", "/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api,rest-api"),
                        RepairLine("Groupe (RouterOS v6 uniquement)", "/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api"),
                        RepairLine("Compte de l'application", "/user add name=kawar group=kawar password=$quoted"),
                        RepairLine("Service API", "/ip service enable api")
            )
        }

        fun oneLineRepair(password: String, port: Int = 8728): String {
            if (password.isEmpty()) throw IllegalArgumentException("Mot de passe requis.")
            val quoted = if (password.any { !it.isLetterOrDigit() && it !in "" }) {
                "\"" + password.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
            } else password
            return ":do {/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api,rest-api} on-error={:do {/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api} on-error={}}; :do {/user add name=kawar group=kawar password=$quoted} on-error={/user set [find name=kawar] group=kawar password=$quoted disabled=no}; /ip service enable api; :do {/ip firewall nat add chain=pre-hotspot protocol=tcp dst-port=$port action=accept comment=KAWAR-API place-before=0} on-error={:do {/ip firewall nat add chain=pre-hotspot protocol=tcp dst-port=$port action=accept comment=KAWAR-API} on-error={}}; :put KAWAR-OK"
        }

        fun networkLines(routerIp: String, port: Int = 8728): List<RepairLine> {
            val ip = cleanHost(routerIp)
            val parts = ip.split(*charArrayOf())
            if (parts.size != 4 || parts.any { it.toIntOrNull() !in 0..255 }) throw IllegalArgumentException("Adresse IPv4 du routeur requise.")
            val network = parts.take(3).joinToString(".") + ".0/24"
            return listOf(
                        RepairLine("Service API", "/ip service enable api"),
                        RepairLine("Autoriser votre réseau", "/ip firewall filter add chain=input protocol=tcp dst-port=$port src-address=$network action=accept comment=KAWAR-API place-before=0"),
                        RepairLine("Exclure l'API du portail hotspot", "/ip firewall nat add chain=pre-hotspot protocol=tcp dst-address=$ip dst-port=$port action=accept comment=KAWAR-API place-before=0"),
                        RepairLine("Voir les adresses autorisées", "/ip service print")
            )
        }

        fun apiUserScript(password: String): String {
            if (password.isEmpty()) throw IllegalArgumentException("Mot de passe requis.")
            val escaped = password.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
            return """
                # KAWAR CONNECT+ : compte reserve a l'application
                {
                :if ([:len [/user group find name="kawar"]] = 0) do={
                  :do { /user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api,rest-api } on-error={ /user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api };
                };
                :if ([:len [/user find name="kawar"]] = 0) do={
                  /user add name=kawar group=kawar password="$escaped";
                } else={
                  /user set [find name="kawar"] group=kawar password="$escaped" address="" disabled=no;
                };
                /ip service set [find name="api"] disabled=no;
                :put "Compte kawar pret. Dans l'application, utilisez l'utilisateur kawar.";
                }
            """.trimIndent() + "\n"
        }

        fun repairScript(routerIp: String, port: Int = 8728): String {
            val ip = cleanHost(routerIp)
            val parts = ip.split(*charArrayOf())
            if (parts.size != 4 || parts.any { it.toIntOrNull() !in 0..255 }) throw IllegalArgumentException("Adresse IPv4 du routeur requise.")
            val network = parts.take(3).joinToString(".") + ".0/24"
            return """
                # KAWAR CONNECT+ : réparation de l'accès de l'application
                {
                :local trusted "$network";
                /ip service set [find name="api"] disabled=no;
                :local old [/ip service get [find name="api"] address];
                :if ([:len ${'$'}old] > 0 && [:typeof [:find [:tostr ${'$'}old] ${'$'}trusted]] = "nil") do={
                  /ip service set [find name="api"] address=([:tostr ${'$'}old] . "," . ${'$'}trusted);
                };
                :if ([:len [/ip firewall filter find comment="KAWAR-API"]] = 0) do={
                  :do { /ip firewall filter add chain=input protocol=tcp dst-port=$port src-address=${'$'}trusted action=accept comment="KAWAR-API" place-before=0 } on-error={ /ip firewall filter add chain=input protocol=tcp dst-port=$port src-address=${'$'}trusted action=accept comment="KAWAR-API" };
                };
                :if ([:len [/ip hotspot find]] > 0 && [:len [/ip firewall nat find comment="KAWAR-API"]] = 0) do={
                  :do { /ip firewall nat add chain=pre-hotspot protocol=tcp dst-address=$ip dst-port=$port action=accept comment="KAWAR-API" place-before=0 } on-error={ /ip firewall nat add chain=pre-hotspot protocol=tcp dst-address=$ip dst-port=$port action=accept comment="KAWAR-API" };
                };
                :put ("Sessions API ouvertes : " . [:len [/user active find where via="api"]]);
                :put "Acces KAWAR repare. Reconnectez-vous depuis l'application.";
                }
            """.trimIndent() + "\n"
        }

        fun generateEnrollCommand(allowedSource: String = "", enableCloudDns: Boolean = false): String {
            val source = allowedSource.trim()
            val parts = source.split(*charArrayOf())
            if (parts.size != 2 || parts[0].split(*charArrayOf()).size != 4 ||
                parts[0].split(*charArrayOf()).any { it.toIntOrNull() !in 0..255 } ||
                parts[1].toIntOrNull() !in 1..32 || !source.matches(Regex("[0-9.]+/[0-9]+"))
            ) throw IllegalArgumentException("Indiquez le réseau local/VPN autorisé (ex. 192.168.88.0/24), pas 0.0.0.0/0.")
            return """
# KAWAR : API binaire sur réseau LOCAL/VPN uniquement.
# Le DNS Cloud ne crée pas de tunnel et ne contourne pas le NAT.
# Aucun service Web/REST ni port 80 n'est ouvert.
{
:local trusted "$source";
:local api [/ip service find where name="api"];
:local old [/ip service get ${'$'}api address];
:if ([:len ${'$'}old] = 0) do={ /ip service set ${'$'}api address=${'$'}trusted; } else={
  :if ([:typeof [:find [:tostr ${'$'}old] ${'$'}trusted]] = "nil") do={
    /ip service set ${'$'}api address=([:tostr ${'$'}old] . "," . ${'$'}trusted);
  };
};
/ip service set ${'$'}api disabled=no;
:put ("API active sur le port existant : " . [/ip service get ${'$'}api port]);
:put "Le pare-feu doit autoriser ce reseau de confiance. Aucune regle globale ajoutee.";
${if (enableCloudDns) "/ip cloud set ddns-enabled=yes; /ip cloud force-update;\n:put (\"DNS Cloud : \" . [/ip cloud get dns-name]);" else "# DNS Cloud non modifie."}
}
            """.trimIndent() + "\n"
        }
    }
}
