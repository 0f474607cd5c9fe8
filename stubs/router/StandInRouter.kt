/*
 * Sentences from a connection are read one at a time, answered in full under the router's lock and
 * then written, so commands from every session run one after another and a tag only labels the
 * replies; RouterOS runs tagged commands side by side on one connection.
 */
package stubs.router

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

/**
 * Stand-in MikroTik router (not a real device, not MikroTik code). It speaks the RouterOS binary
 * API over TCP on loopback so the app's router client can run against it: length-prefixed words,
 * login (plain, or the MD5 challenge of RouterOS before 6.43), tagged sentences, !re/!done/!trap/
 * !fatal, /cancel, =.proplist=, =count-only=, ? queries with the # operator stack, .id/numbers
 * selection and add answering =ret=*N. Each menu path is an in-memory table; /system/resource,
 * /system/identity, /system/clock, /system/routerboard and /interface answer from its own state.
 * Of a script that /system/script/run names, it runs the `menu add key=value` lines into its tables;
 * other lines, on-login scripts and schedulers are stored, never executed. /tool/fetch fetches its
 * url into a /file row; /system/package/downgrade is only recorded. Optionally it answers MNDP
 * discovery on UDP.
 */
class StandInRouter(
    val user: String = "admin",
    val password: String = "",
    /** Answers /login with an MD5 challenge, as RouterOS before 6.43 does. */
    val md5Login: Boolean = false,
) : Closeable {
    private val startedAt = System.currentTimeMillis()
    private val tables = HashMap<String, MutableList<MutableMap<String, String>>>()
    private val lastId = HashMap<String, Int>()
    private val singletons = HashMap<String, MutableMap<String, String>>()
    private val random = SecureRandom()
    private var server: ServerSocket? = null
    private var mndp: DatagramSocket? = null

    val port: Int get() = server?.localPort ?: 0

    /** Set once /system/package/downgrade was asked. */
    @Volatile var downgradeRequested = false

    init {
        listOf(
            "/ip/hotspot/user", "/ip/hotspot/active", "/ip/hotspot", "/ip/hotspot/host", "/ip/hotspot/cookie",
            "/ip/hotspot/ip-binding", "/ip/hotspot/walled-garden", "/ip/address", "/ip/pool", "/ip/dhcp-server",
            "/ip/dhcp-server/network", "/ip/dhcp-server/lease", "/ip/dhcp-client", "/ip/route", "/ip/firewall/filter",
            "/ip/firewall/nat", "/interface/bridge", "/interface/bridge/port", "/interface/wireless",
            "/interface/wireguard", "/interface/wireguard/peers", "/interface/ovpn-client", "/queue/tree",
            "/system/scheduler", "/system/script", "/system/script/job", "/log", "/file", "/user",
        ).forEach { tables[it] = mutableListOf() }
        (1..5).forEach { add("/interface", mapOf("name" to "ether$it", "type" to "ether", "mtu" to "1500", "running" to (it == 1).toString(), "mac-address" to "48:8F:5A:00:00:0$it")) }
        add("/interface", mapOf("name" to "wlan1", "type" to "wlan", "mtu" to "1500", "running" to "true", "mac-address" to "48:8F:5A:00:00:06"))
        add("/interface/wireless", mapOf("name" to "wlan1", "mode" to "ap-bridge", "ssid" to "MikroTik"))
        add("/ip/hotspot/user/profile", mapOf("name" to "default", "shared-users" to "1", "idle-timeout" to "none", "keepalive-timeout" to "2m", "status-autorefresh" to "1m", "add-mac-cookie" to "true", "mac-cookie-timeout" to "3d", "transparent-proxy" to "false"))
        add("/ip/hotspot/profile", mapOf("name" to "default", "hotspot-address" to "0.0.0.0", "dns-name" to "", "login-by" to "cookie,http-chap", "default" to "true"))
        listOf("telnet" to 23, "ftp" to 21, "www" to 80, "ssh" to 22, "www-ssl" to 443, "api" to 8728, "winbox" to 8291, "api-ssl" to 8729)
            .forEach { (name, p) -> add("/ip/service", mapOf("name" to name, "port" to "$p", "address" to "", "disabled" to (name == "www-ssl").toString())) }
        add("/system/health", mapOf("name" to "voltage", "value" to "24.1", "type" to "V"))
        add("/system/health", mapOf("name" to "temperature", "value" to "41", "type" to "C"))
        singletons["/system/resource"] = mutableMapOf(
            "version" to "7.16.2 (stable)", "cpu-load" to "3", "free-memory" to "201326592", "total-memory" to "268435456",
            "free-hdd-space" to "8806400", "total-hdd-space" to "16777216", "board-name" to "hAP ac^2",
            "architecture-name" to "arm", "cpu-count" to "4", "write-sect-since-reboot" to "120", "bad-blocks" to "0",
            "factory-software" to "6.44.6", "platform" to "MikroTik",
        )
        singletons["/system/identity"] = mutableMapOf("name" to "MikroTik")
        singletons["/system/clock"] = mutableMapOf("time-zone-name" to "UTC")
        singletons["/system/routerboard"] = mutableMapOf("routerboard" to "true", "model" to "RBD52G-5HacD2HnD", "firmware-type" to "ipq4000L", "current-firmware" to "7.16.2", "upgrade-firmware" to "7.16.2")
        singletons["/ip/dns"] = mutableMapOf("servers" to "", "dynamic-servers" to "", "allow-remote-requests" to "true", "use-doh-server" to "", "cache-size" to "2048KiB", "cache-used" to "24KiB")
        singletons["/ip/cloud"] = mutableMapOf("ddns-enabled" to "false", "dns-name" to "", "public-address" to "", "status" to "")
        singletons["/ip/firewall/connection/tracking"] = mutableMapOf("tcp-established-timeout" to "1d", "udp-timeout" to "10s")
        singletons["/tool/bandwidth-server"] = mutableMapOf("enabled" to "true")
        singletons["/system/ntp/client"] = mutableMapOf("enabled" to "false", "mode" to "unicast", "servers" to "")
    }

    /** Listens on [address]:[port] (0 picks a free port); returns this router. */
    fun start(port: Int = 0, address: String = "127.0.0.1"): StandInRouter {
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getByName(address), port))
        server = socket
        thread(isDaemon = true, name = "stand-in-router") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "stand-in-router-session") { serve(client) }
            }
        }
        return this
    }

    /** Answers MNDP requests on UDP [udpPort] with this router's identity packet. */
    fun startMndp(udpPort: Int = 5678, address: String = "0.0.0.0"): Int {
        // This only answers packets that arrive; RouterOS also announces itself by broadcast at
        // intervals without being asked.
        val socket = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName(address), udpPort)) }
        mndp = socket
        thread(isDaemon = true, name = "stand-in-mndp") {
            val buffer = ByteArray(1500)
            while (!socket.isClosed) {
                val request = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(request) }.getOrNull() ?: break
                val reply = mndpPacket()
                runCatching { socket.send(DatagramPacket(reply, reply.size, request.socketAddress)) }
            }
        }
        return socket.localPort
    }

    override fun close() {
        runCatching { server?.close() }
        runCatching { mndp?.close() }
    }

    /** Adds a row as `add` does and returns its id; tests seed active sessions and the like. */
    @Synchronized
    fun add(menu: String, row: Map<String, String>): String {
        val table = tables.getOrPut(menu) { mutableListOf() }
        val id = "*" + Integer.toHexString(lastId.merge(menu, 1, Int::plus)!!).uppercase()
        val stored = linkedMapOf(".id" to id)
        // Only the menus listed in defaults get any properties filled in; RouterOS gives every
        // property of a new item its default value.
        defaults[menu]?.let { stored.putAll(it) }
        row.forEach { (k, v) -> if (k != "place-before") stored[k] = normalize(k, v) }
        val before = row["place-before"]?.let { target -> table.indexOfFirst { it[".id"] == target } } ?: -1
        if (before >= 0) table.add(before, stored) else table.add(stored)
        return id
    }

    /** Removes a row by id; tests leave a router as a reset or a new version would. */
    @Synchronized
    fun remove(menu: String, id: String) {
        tables[menu]?.removeAll { it[".id"] == id }
    }

    /** A copy of a menu's rows (tables) or of its single row (fixed menus). */
    @Synchronized
    fun rows(menu: String): List<Map<String, String>> =
        tables[menu]?.map { it.toMap() } ?: singletonRow(menu)?.let { listOf(it) } ?: emptyList()

    /** Sets fields of a fixed menu (/system/resource, /system/identity...). */
    @Synchronized
    fun setFixed(menu: String, values: Map<String, String>) {
        singletons.getValue(menu).putAll(values)
    }

    // ---------------------------------------------------------------- session

    private class Session {
        var loggedIn = false
        var challenge: ByteArray? = null
        var closed = false
    }

    private fun serve(socket: Socket) = socket.use {
        socket.tcpNoDelay = true
        val ins = BufferedInputStream(socket.getInputStream())
        val out = BufferedOutputStream(socket.getOutputStream())
        val session = Session()
        while (!session.closed) {
            val words = runCatching { readSentence(ins) }.getOrNull() ?: break
            if (words.isEmpty()) continue
            val replies = synchronized(this) { handle(words, session) }
            replies.forEach { writeSentence(out, it) }
            out.flush()
        }
    }

    private fun readLength(ins: InputStream): Int {
        fun next(): Int = ins.read().also { if (it < 0) throw EOFException() }
        val c = next()
        return when {
            c and 0x80 == 0 -> c
            c and 0xC0 == 0x80 -> ((c and 0x3F) shl 8) or next()
            c and 0xE0 == 0xC0 -> ((c and 0x1F) shl 16) or (next() shl 8) or next()
            c and 0xF0 == 0xE0 -> ((c and 0x0F) shl 24) or (next() shl 16) or (next() shl 8) or next()
            else -> (next() shl 24) or (next() shl 16) or (next() shl 8) or next()
        }
    }

    private fun readSentence(ins: InputStream): List<String> {
        val words = ArrayList<String>()
        while (true) {
            val length = readLength(ins)
            if (length == 0) return words
            val bytes = ByteArray(length)
            var off = 0
            while (off < length) {
                val n = ins.read(bytes, off, length - off)
                if (n < 0) throw EOFException()
                off += n
            }
            words += String(bytes, Charsets.UTF_8)
        }
    }

    private fun writeSentence(out: OutputStream, words: List<String>) {
        for (word in words) {
            val bytes = word.toByteArray(Charsets.UTF_8)
            val n = bytes.size
            when {
                n < 0x80 -> out.write(n)
                n < 0x4000 -> { out.write((n shr 8) or 0x80); out.write(n and 0xFF) }
                n < 0x200000 -> { out.write((n shr 16) or 0xC0); out.write((n shr 8) and 0xFF); out.write(n and 0xFF) }
                n < 0x10000000 -> { out.write((n shr 24) or 0xE0); out.write((n shr 16) and 0xFF); out.write((n shr 8) and 0xFF); out.write(n and 0xFF) }
                else -> { out.write(0xF0); out.write((n shr 24) and 0xFF); out.write((n shr 16) and 0xFF); out.write((n shr 8) and 0xFF); out.write(n and 0xFF) }
            }
            out.write(bytes)
        }
        out.write(0)
    }

    // ---------------------------------------------------------------- commands

    private class Trap(message: String, val category: Int? = null) : Exception(message)

    private fun handle(words: List<String>, session: Session): List<List<String>> {
        val command = words[0]
        val tag = words.firstOrNull { it.startsWith(".tag=") }
        val attrs = LinkedHashMap<String, String>()
        val queries = ArrayList<String>()
        for (word in words.drop(1)) when {
            word.startsWith("=") -> word.indexOf('=', 1).let { i -> if (i < 0) attrs[word.substring(1)] = "" else attrs[word.substring(1, i)] = word.substring(i + 1) }
            word.startsWith("?") -> queries += word.substring(1)
        }
        if (command == "/quit") {
            session.closed = true
            return listOf(listOf("!fatal", "session terminated on request"))
        }
        if (command == "/login") return login(attrs, session, tag)
        if (!session.loggedIn) {
            session.closed = true
            return listOf(listOf("!fatal", "not logged in"))
        }
        // Commands run to their end before the next is read, so a /cancel finds nothing running.
        if (command == "/cancel") return listOf(reply(tag, "!done"))
        return try {
            val rows = execute(command, attrs, queries)
            val done = rows.lastOrNull()?.takeIf { it.containsKey("\u0000ret") }
            rows.filter { it !== done }.map { row -> listOf("!re") + row.map { (k, v) -> "=$k=$v" } + listOfNotNull(tag) } +
                listOf(done?.let { reply(tag, "!done", "ret" to it.getValue("\u0000ret")) } ?: reply(tag, "!done"))
        } catch (trap: Trap) {
            val fields = listOfNotNull(trap.category?.let { "category" to "$it" }, "message" to trap.message!!)
            listOf(reply(tag, "!trap", *fields.toTypedArray()), reply(tag, "!done"))
        }
    }

    private fun reply(tag: String?, type: String, vararg fields: Pair<String, String>) =
        listOf(type) + fields.map { "=${it.first}=${it.second}" } + listOfNotNull(tag)

    private fun login(attrs: Map<String, String>, session: Session, tag: String?): List<List<String>> {
        val refused = listOf(reply(tag, "!trap", "message" to "invalid user name or password (6)"), reply(tag, "!done"))
        if (!md5Login) {
            if (attrs["name"] != user || attrs["password"] != password) return refused
            session.loggedIn = true
            return listOf(reply(tag, "!done"))
        }
        val response = attrs["response"]
        val challenge = session.challenge
        if (response == null || challenge == null) {
            val fresh = ByteArray(16).also(random::nextBytes)
            session.challenge = fresh
            return listOf(reply(tag, "!done", "ret" to fresh.hex()))
        }
        val digest = MessageDigest.getInstance("MD5").run {
            update(0); update(password.toByteArray(Charsets.UTF_8)); update(challenge); digest()
        }
        session.challenge = null
        if (attrs["name"] != user || response != "00" + digest.hex()) return refused
        session.loggedIn = true
        return listOf(reply(tag, "!done"))
    }

    /** Rows answered as !re; a last row holding only "\u0000ret" rides on !done as =ret=. */
    private fun execute(command: String, attrs: Map<String, String>, queries: List<String>): List<Map<String, String>> {
        val menu = command.substringBeforeLast('/')
        val action = command.substringAfterLast('/')
        when (command) {
            "/system/script/run" -> {
                val source = select("/system/script", attrs["number"] ?: attrs[".id"] ?: "").single()["source"].orEmpty()
                for (line in source.lines()) {
                    val words = Regex("\\S+=\"[^\"]*\"|\\S+").findAll(line).map { it.value }.toList()
                    val at = words.indexOf("add").takeIf { it > 0 && words[0].startsWith("/") } ?: continue
                    val values = words.drop(at + 1).associate { it.substringBefore('=') to it.substringAfter('=').removeSurrounding("\"") }
                    execute(words.take(at).joinToString("/") + "/add", values, emptyList())
                }
                return emptyList()
            }
            "/ip/dns/cache/flush" -> { singletons.getValue("/ip/dns")["cache-used"] = "0KiB"; return emptyList() }
            // One reading of an interface's rates, which tests keep on its /interface row.
            "/interface/monitor-traffic" -> return select("/interface", attrs["interface"] ?: "").map { row ->
                mapOf("name" to row.getValue("name")) + listOf("rx-bits-per-second", "tx-bits-per-second").associateWith { row[it] ?: "0" }
            }
            // The address is fetched for real; what came is kept as a file of that size.
            "/tool/fetch" -> {
                val url = attrs["url"] ?: throw Trap("missing value of url")
                val bytes = runCatching { URL(url).readBytes() }.getOrElse { throw Trap("failure: could not fetch $url") }
                add("/file", mapOf("name" to (attrs["dst-path"] ?: url.substringAfterLast('/')), "size" to bytes.size.toString()))
                return listOf(mapOf("status" to "finished", "downloaded" to "${bytes.size / 1024}"))
            }
            // A real router reboots into the older version; this one only records the request.
            "/system/package/downgrade" -> { downgradeRequested = true; return emptyList() }
            // It has no uplink: every probe goes unanswered.
            "/ping" -> return (1..(attrs["count"]?.toIntOrNull() ?: 4)).map { mapOf("host" to (attrs["address"] ?: ""), "sent" to "$it", "received" to "0", "packet-loss" to "100") }
        }
        val fixed = singletonRow(menu)
        // For set on a fixed menu, any attribute is stored, even one the menu does not have,
        // whereas RouterOS answers an unknown parameter with a !trap.
        if (fixed != null) return when (action) {
            "print" -> listOf(project(fixed, attrs[".proplist"]))
            "set" -> { singletons.getValue(menu).putAll(attrs.mapValues { (k, v) -> normalize(k, v) }); emptyList() }
            else -> throw Trap("no such command or directory ($action)")
        }
        val table = tables[menu] ?: throw Trap("no such command or directory ($action)")
        return when (action) {
            "print" -> {
                val from = attrs["from"]?.let { select(menu, it).toSet() }
                val found = table.filter { row -> (from == null || row in from) && matches(row, queries) }
                if ("count-only" in attrs) listOf(mapOf("\u0000ret" to found.size.toString()))
                else found.map { project(it, attrs[".proplist"]) }
            }
            "add" -> {
                val name = attrs["name"]
                if (name != null && table.any { it["name"] == name }) throw Trap("failure: already have item with such name")
                listOf(mapOf("\u0000ret" to add(menu, attrs)))
            }
            "set", "enable", "disable", "reset-counters" -> {
                // As with fixed menus, set here stores any key it is given, adding new keys to the
                // rows, whereas RouterOS answers a parameter the menu does not have with a !trap.
                val rows = select(menu, attrs[".id"] ?: attrs["numbers"] ?: throw Trap("missing value of numbers"))
                val values = when (action) {
                    "enable" -> mapOf("disabled" to "false")
                    "disable" -> mapOf("disabled" to "true")
                    "reset-counters" -> mapOf("uptime" to "0s", "bytes-in" to "0", "bytes-out" to "0")
                    else -> attrs.filterKeys { it != ".id" && it != "numbers" }.mapValues { (k, v) -> normalize(k, v) }
                }
                rows.forEach { it.putAll(values) }
                emptyList()
            }
            "remove" -> { table.removeAll(select(menu, attrs[".id"] ?: attrs["numbers"] ?: throw Trap("missing value of numbers")).toSet()); emptyList() }
            else -> throw Trap("no such command or directory ($action)")
        }
    }

    /** Items named by a comma list of ids (*1) or names; an unknown item traps as RouterOS does. */
    private fun select(menu: String, list: String): List<MutableMap<String, String>> {
        val table = tables.getValue(menu)
        return list.split(',').filter { it.isNotBlank() }.map { item ->
            table.firstOrNull { it[".id"] == item || it["name"] == item } ?: throw Trap("no such item")
        }
    }

    /** Query words with RouterOS' stack: each pushes a result, `#ops` combine, all left must hold. */
    private fun matches(row: Map<String, String>, queries: List<String>): Boolean {
        val stack = ArrayList<Boolean>()
        fun pop(): Boolean = if (stack.isEmpty()) true else stack.removeAt(stack.lastIndex)
        for (q in queries) {
            val word = q.removePrefix("=")
            when {
                word.startsWith("#") -> for (op in word.drop(1)) when (op) {
                    '|' -> { val b = pop(); val a = pop(); stack += a || b }
                    '&' -> { val b = pop(); val a = pop(); stack += a && b }
                    '!' -> stack += !pop()
                    '.' -> stack += stack.lastOrNull() ?: true
                    in '0'..'9' -> stack += stack.getOrElse(op - '0') { true }
                }
                word.startsWith("-") -> stack += word.drop(1) !in row
                word.startsWith("<") || word.startsWith(">") -> {
                    val key = word.substring(1).substringBefore('=')
                    val cmp = compare(row[key].orEmpty(), word.substringAfter('='))
                    stack += if (word[0] == '<') cmp < 0 else cmp > 0
                }
                '=' in word -> { val key = word.substringBefore('='); stack += row[key].orEmpty() == normalize(key, word.substringAfter('=')) }
                else -> stack += word in row
            }
        }
        return stack.all { it }
    }

    private fun compare(a: String, b: String): Int {
        val x = a.toLongOrNull()
        val y = b.toLongOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    /** Only the listed properties, in the listed order; all of them when no list is given. */
    private fun project(row: Map<String, String>, proplist: String?): Map<String, String> {
        if (proplist == null) return row
        return proplist.split(',').mapNotNull { key -> row[key]?.let { key to it } }.toMap(LinkedHashMap())
    }

    /**
     * Only keys in booleans have yes and no turned into true and false; any other yes or no value
     * is kept as sent, while RouterOS reports every boolean property as true or false.
     */
    private fun normalize(key: String, value: String): String =
        if (key in booleans) when (value) { "yes" -> "true"; "no" -> "false"; else -> value } else value

    private fun singletonRow(menu: String): Map<String, String>? {
        val row = singletons[menu] ?: return null
        return when (menu) {
            "/system/resource" -> row + ("uptime" to uptime((System.currentTimeMillis() - startedAt) / 1000))
            "/system/clock" -> {
                val now = LocalDateTime.now(ZoneId.of(row["time-zone-name"] ?: "UTC"))
                row + mapOf("date" to now.format(DateTimeFormatter.ISO_LOCAL_DATE), "time" to now.format(DateTimeFormatter.ofPattern("HH:mm:ss")))
            }
            else -> row
        }
    }

    private fun uptime(seconds: Long): String {
        val parts = listOf(seconds / 604800 to "w", seconds % 604800 / 86400 to "d", seconds % 86400 / 3600 to "h", seconds % 3600 / 60 to "m", seconds % 60 to "s")
        return parts.filter { it.first > 0 }.joinToString("") { "${it.first}${it.second}" }.ifEmpty { "0s" }
    }

    private fun mndpPacket(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // The four header bytes stay zero in every reply, while RouterOS carries a sequence number
        // in part of this header.
        out.write(ByteArray(4))
        fun tlv(type: Int, value: ByteArray) { out.write(type shr 8); out.write(type and 0xFF); out.write(value.size shr 8); out.write(value.size and 0xFF); out.write(value) }
        val (identity, resource, ether1) = synchronized(this) { Triple(singletons.getValue("/system/identity")["name"]!!, singletonRow("/system/resource")!!, tables.getValue("/interface").first()) }
        val seconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
        tlv(1, ether1.getValue("mac-address").split(':').map { it.toInt(16).toByte() }.toByteArray())
        tlv(5, identity.toByteArray())
        tlv(7, resource.getValue("version").toByteArray())
        tlv(8, resource.getValue("platform").toByteArray())
        tlv(10, byteArrayOf(seconds.toByte(), (seconds shr 8).toByte(), (seconds shr 16).toByte(), (seconds shr 24).toByte()))
        tlv(12, resource.getValue("board-name").toByteArray())
        tlv(16, ether1.getValue("name").toByteArray())
        return out.toByteArray()
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private companion object {
        val booleans = setOf("disabled", "running", "enabled", "authorized", "default", "dynamic", "add-mac-cookie", "transparent-proxy", "ddns-enabled")
        /** Fields RouterOS fills in on add. */
        val defaults = mapOf(
            "/ip/hotspot/user" to mapOf("profile" to "default", "uptime" to "0s", "bytes-in" to "0", "bytes-out" to "0", "disabled" to "false"),
            "/ip/hotspot/user/profile" to mapOf("shared-users" to "1"),
            "/system/script" to mapOf("owner" to "admin", "comment" to ""),
            "/system/scheduler" to mapOf("run-count" to "0", "disabled" to "false"),
            "/interface" to mapOf("disabled" to "false"),
        )
    }
}

/** Starts the stand-in router: `[port] [user] [password] [md5] [mndpPort]` (defaults 8728 admin ""). */
fun main(args: Array<String>) {
    val router = StandInRouter(
        user = args.getOrElse(1) { "admin" },
        password = args.getOrElse(2) { "" },
        md5Login = args.getOrNull(3) == "md5",
    ).start(args.getOrNull(0)?.toInt() ?: 8728)
    val mndp = args.getOrNull(4)?.toInt()?.let { router.startMndp(it) }
    println("Stand-in MikroTik router: RouterOS API on 127.0.0.1:${router.port}, user « ${router.user} »" +
        (mndp?.let { ", MNDP on UDP $it" } ?: ""))
    Thread.currentThread().join()
}
