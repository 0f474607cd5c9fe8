package com.example.mikrotik

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Kawar uses the RouterOS API as its main channel. SSH is kept for a few narrow
 * jobs: checking and relaunching the API service, running read-only commands,
 * and slowing down the `Monitor Profile` schedulers.
 */
object SshRescue {

    data class Outcome(
        /** Did we actually open an SSH session? */
        val reached: Boolean,
        /** Human-readable trail of the steps taken. */
        val lines: List<String>,
        val repaired: Boolean,
        val error: String? = null,
    )

    /**
     * Opens SSH, looks at the API service and — with [repair] — re-enables it when
     * it is down, or relaunches it when [restart] is set.
     */
    fun rescue(
        host: String,
        user: String,
        pass: String,
        port: Int = 22,
        repair: Boolean = true,
        restart: Boolean = true,
    ): Outcome {
        val lines = mutableListOf<String>()
        try {
            val session = JSch().getSession(user, host, port)
            session.setPassword(pass)
            pinHostKey(session, host, port)
            // Password authentication, with keyboard-interactive as fallback.
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
            session.timeout = 10_000
            session.connect(10_000)
            try {
                val fp = session.hostKey?.getFingerPrint(JSch()) ?: "?"
                lines += "SSH ($port) : connecté (empreinte du routeur $fp)"

                val status = exec(session, "/ip service print terse where name~\"api\"")
                lines += status.lines()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .map { "  $it" }

                // With `terse`, a disabled service row carries an `X` flag or disabled=yes.
                val apiLine = status.lines().firstOrNull { it.contains(Regex("name=api(\\s|\$)")) } ?: ""
                val down = apiLine.contains(" X ") ||
                        apiLine.contains(Regex("^\\s*\\d+\\s+X")) ||
                        apiLine.contains("disabled=yes")

                val acted = when {
                    !repair || (!down && !restart) -> {
                        if (repair) lines += "SSH : service API actif — non relancé (il répond ou refuse ; le relancer ne corrigerait rien)"
                        false
                    }
                    // Already down → re-enable.
                    down -> {
                        exec(session, "/ip service enable api")
                        lines += "SSH : le service API était désactivé — réactivé"
                        true
                    }
                    else -> {
                        // Service is up : relaunch = disable, wait two seconds, re-enable.
                        exec(session, "/ip service disable api; :delay 2; /ip service enable api")
                        lines += "SSH : service API relancé (désactivé puis réactivé, aucune autre modification)"
                        true
                    }
                }
                return Outcome(reached = true, lines = lines, repaired = acted)
            } finally {
                session.disconnect()
            }
        } catch (e: Exception) {
            lines += "SSH ($port) : ${e.javaClass.simpleName} — ${e.message?.take(160)}"
            return Outcome(reached = false, lines = lines, repaired = false, error = e.message)
        }
    }

    // Sets every `Monitor Profile` scheduler running more often than every two
    // minutes to 00:03:00, without deleting anything, and prints how many changed.
    // Kept as one line so it runs as a single exec command.
    const val SLOW_MONITORS =
        ":local n 0; :foreach s in=[/system scheduler find where comment~\"^Monitor Profile\"] do={ :if ([/system scheduler get \$s interval] < 00:02:00) do={ /system scheduler set \$s interval=00:03:00; :set n (\$n + 1) } }; :put (\"KAWAR-MON=\" . \$n)"

    /**
     * Runs one read-only SSH command (ending in `print`, containing ` print`, or
     * starting with `/tool profile`) through JSch's exec channel.
     */
    fun run(host: String, user: String, pass: String, cmd: String, port: Int = 22): Result<String> = runCatching {
        val read = cmd.trim().endsWith("print") || cmd.contains(" print") || cmd.trim().startsWith("/tool profile")
        require(read) { "Commande SSH non autorisée." }
        val session = JSch().getSession(user, host, port)
        session.setPassword(pass)
        pinHostKey(session, host, port)
        session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
        session.timeout = 10_000
        session.connect(10_000)
        try { exec(session, cmd, timeoutMs = 40_000) } finally { session.disconnect() }
    }

    /** Runs [SLOW_MONITORS] and returns the number of schedulers it changed. */
    fun slowMonitors(
        host: String, user: String, pass: String, port: Int = 22,
    ): Result<Int> = runCatching {
        val session = JSch().getSession(user, host, port)
        session.setPassword(pass)
        pinHostKey(session, host, port)
        session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
        session.timeout = 15_000
        session.connect(15_000)
        try {
            val out = exec(session, SLOW_MONITORS, timeoutMs = 45_000)
            Regex("KAWAR-MON=(\\d+)").find(out)?.let { return@runCatching it.groupValues[1].toInt() }
            error("réponse SSH illisible : ${out.take(160)}")
        } finally {
            session.disconnect()
        }
    }

    // Trust on first use, as [TlsPins] does for the API's TLS: the host key that a router shows at
    // its first SSH connection is kept, and a later one that differs is refused before the
    // password is sent.
    private fun pinHostKey(session: Session, host: String, port: Int) {
        val known = session.hostKeyRepository
        session.setHostKeyRepository(object : HostKeyRepository by known {
            override fun check(h: String?, key: ByteArray?): Int {
                val fp = MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }
                val pin = TlsPins.get(host, port) ?: return HostKeyRepository.OK.also { TlsPins.put(host, port, fp) }
                return if (pin == fp) HostKeyRepository.OK else HostKeyRepository.CHANGED
            }
        })
        session.setConfig("StrictHostKeyChecking", "yes")
    }

    private fun exec(session: Session, cmd: String, timeoutMs: Long = 15_000): String {
        val channel = session.openChannel("exec") as ChannelExec
        val out = ByteArrayOutputStream()
        channel.setCommand(cmd)
        channel.outputStream = out
        // RouterOS prints its rows on stdout, but capture stderr too (a syntax
        // error, for instance) so it ends up in the returned text.
        channel.setErrStream(out)
        channel.connect(8_000)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!channel.isClosed && System.currentTimeMillis() < deadline) Thread.sleep(100)
        channel.disconnect()
        return out.toString(Charsets.UTF_8.name())
    }
}
