/*
 * Broadcasts MNDP discovery requests and collects router replies for a fixed window, and
 * separately checks whether an IPv4 host lies on a local subnet. discover sends the request to
 * each interface broadcast address plus the limited broadcast address about once per second.
 * Between sends it receives replies with short timeouts and passes each one through parse. Results
 * are keyed by MAC, or IP when the MAC is blank, so a later reply from the same router replaces
 * the earlier one.
 */
package com.example.mikrotik

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MikroTik Neighbor Discovery Protocol (MNDP) on UDP 5678. A four-byte zero broadcast is the
 * discovery request; routers answer with a TLV identity packet.
 */
object MndpDiscovery {
    const val PORT = 5678

    /**
     * Runs on the IO dispatcher because the socket calls block; the result is sorted
     * case-insensitively by identity.
     */
    suspend fun discover(timeoutMs: Long = 4_000L): List<DiscoveredRouter> = withContext(Dispatchers.IO) {
        val found = linkedMapOf<String, DiscoveredRouter>()
        // Binding the MNDP port with address reuse lets replies sent to that port arrive; if the
        // bind fails, a socket on an ephemeral port is used instead.
        val socket = runCatching {
            DatagramSocket(null).apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(PORT)) }
        }.getOrElse { DatagramSocket().apply { broadcast = true } }

        socket.use { socket ->
            val request = ByteArray(4)
            // Duplicates are dropped at send time, so an interface that reports the limited
            // broadcast address is not sent to twice.
            val targets = broadcastAddresses() + InetAddress.getByName("255.255.255.255")
            val deadline = System.currentTimeMillis() + timeoutMs
            val buffer = ByteArray(1_500)
            // Zero makes the first loop pass send at once.
            var nextSend = 0L
            while (System.currentTimeMillis() < deadline) {
                val now = System.currentTimeMillis()
                if (now >= nextSend) {
                    targets.distinct().forEach { address ->
                        runCatching { socket.send(DatagramPacket(request, request.size, address, PORT)) }
                    }
                    nextSend = now + 1_000L
                }
                // Waits only until the next send or the deadline, clamped to 50–1000 ms; with 20
                // ms left the timeout is still 50.
                socket.soTimeout = (minOf(deadline, nextSend) - System.currentTimeMillis()).coerceIn(50, 1_000).toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // Replies from non-IPv4 sources are ignored.
                val sourceIp = (packet.address as? Inet4Address)?.hostAddress ?: continue
                parse(packet.data, packet.length, sourceIp)?.let { router ->
                    found[router.mac.ifBlank { router.ip }] = router
                }
            }
        }
        found.values.sortedBy { it.identity.lowercase() }
    }

    /**
     * Returns null for short packets, for fields overrunning the data, or when both MAC and
     * identity are blank; other missing fields become empty strings or a null uptime.
     */
    fun parse(data: ByteArray, length: Int, sourceIp: String): DiscoveredRouter? {
        if (length < 8) return null
        // The first four bytes are a header; the TLVs start after it.
        var offset = 4
        var ip = ""; var mac = ""; var identity = ""; var platform = ""
        var interfaceName = ""; var board = ""; var version = ""; var uptime: Long? = null
        while (offset + 4 <= length) {
            // Type and length are big-endian 16-bit values, so bytes 00 05 give type 5.
            val type = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
            val size = ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
            offset += 4
            // A length past the received data rejects the whole packet rather than truncating it.
            if (offset + size > length) return null
            val value = data.copyOfRange(offset, offset + size)
            offset += size
            when (type) {
                // Only a six-byte value counts as a MAC, e.g. 4C 5E 0C 01 02 03 becomes
                // "4C:5E:0C:01:02:03"; unknown types are skipped.
                1 -> if (size == 6) mac = value.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
                5 -> identity = value.decode()
                7 -> version = value.decode()
                8 -> platform = value.decode()
                // Uptime is a little-endian 32-bit value.
                10 -> if (size == 4) uptime = (0..3).fold(0L) { total, index -> total or ((value[index].toLong() and 0xFFL) shl (8 * index)) }
                12 -> board = value.decode()
                16 -> interfaceName = value.decode()
                // Without a four-byte address here, the packet's source IP is used below.
                17 -> if (size == 4) ip = value.joinToString(".") { (it.toInt() and 0xFF).toString() }
            }
        }
        if (mac.isBlank() && identity.isBlank()) return null
        // Blank identity and platform both default to "MikroTik".
        return DiscoveredRouter(ip.ifBlank { sourceIp }, mac, identity.ifBlank { "MikroTik" },
            version, board, platform.ifBlank { "MikroTik" }, interfaceName, uptime)
    }

    private fun ByteArray.decode(): String = String(this, Charsets.UTF_8).trim()
    /** Broadcast addresses of up, non-loopback interfaces; empty when they cannot be read. */
    internal fun broadcastAddresses(): List<InetAddress> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses }
            .mapNotNull(InterfaceAddress::getBroadcast)
    }.getOrDefault(emptyList())

    /** True when [host] is an IPv4 literal inside a subnet of an up, non-loopback interface. */
    fun isOnLocalNetwork(host: String): Boolean = runCatching {
        // Hostnames fail this pattern and return false without any lookup.
        if (!host.trim().matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) return@runCatching false
        val target = (InetAddress.getByName(host) as? Inet4Address)?.address ?: return@runCatching false
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses }
            .any { address ->
                val local = (address.address as? Inet4Address)?.address ?: return@any false
                val prefix = address.networkPrefixLength.toInt().coerceIn(8, 32)
                (0 until 32).all { bit -> prefix <= bit || bits(local, bit) == bits(target, bit) }
            }
    }.getOrDefault(false)

    /**
     * Bit 0 is the highest bit of the first octet; bit 9 is the second-highest bit of the second
     * octet.
     */
    private fun bits(address: ByteArray, bit: Int) = (address[bit / 8].toInt() shr (7 - bit % 8)) and 1
}
