package com.example.mikrotik

import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.NANOSECONDS
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 8 of 10 of the RouterOsApi class. This part holds the pipelined
// read logic, the single-command execution with paging and row callbacks, the socket read
// deadline, and the hotspot user batch entry point. The members it uses from other parts are:
//   fun adaptiveTimeout(planned: Long): Long
//   private fun replyFields(reply: List<String>): Map<String, String>
//   fun closeInternal()
//   fun writeSentence(words: List<String>, flush: Boolean)
//   fun readSentence(): List<String>
class RouterOsApi(private val user: String) : RouterAcknowledgedBatchTransport {
    internal var commandSequence = 0L
    internal var outputStream: OutputStream? = null
    internal var socket: Socket? = null

    /**
     * Sends every read before reading any reply: sentences are queued unflushed, flushed once,
     * then replies are matched back by tag. Results come back in the order of reads.
     */
    private fun pipelinedReadsInternal(reads: List<RouterRead>): List<Result<List<Map<String, String>>>> {
        val tags = ArrayList<String>(reads.size); val paramsList = ArrayList<Map<String, String>>(reads.size); var writeTimeout = 0L
        reads.forEach { read ->
            val tag = "k${++commandSequence}"; val params = RouterReadPolicy.params(read.path, read.params)
            tags += tag; paramsList += params; writeTimeout = max(writeTimeout, adaptiveTimeout(RouterReadPolicy.timeout(read.path, params)))
            writeSentence(mutableListOf(read.path).also { sentence -> sentence += ".tag=$tag"; params.forEach { (name, value) -> sentence += "=$name=$value" }; read.queries.forEach { sentence += "?$it" } }, false)
        }
        (outputStream ?: throw EOFException("Socket non connecté")).flush()

        val tagIndex = tags.withIndex().associate { (index, tag) -> tag to index }
        val rows = List(reads.size) { ArrayList<Map<String, String>>() }; val traps = arrayOfNulls<String>(reads.size)
        val settled = arrayOfNulls<Result<List<Map<String, String>>>>(reads.size); var remaining = reads.size
        // One deadline covers the whole batch. It uses the largest single-read timeout, not the
        // sum.
        val deadline = System.nanoTime() + MILLISECONDS.toNanos(writeTimeout)

        try {
            while (remaining > 0) {
                setReadDeadline(deadline); val sentence = readSentence(); if (sentence.isEmpty()) continue
                val control = sentence[0]
                if (control == "!fatal") { closeInternal(); throw EOFException("Session terminée par RouterOS (!fatal)") }
                // Sentences without a tag from this batch are skipped.
                val index = sentence.firstOrNull { it.startsWith(".tag=") }?.removePrefix(".tag=")?.let { tagIndex[it] } ?: continue
                // Anything arriving after a read's !done is ignored.
                if (settled[index] != null) continue
                when {
                    control == "!re" -> rows[index] += replyFields(sentence)
                    control.startsWith("!trap") -> traps[index] = sentence.firstOrNull { it.startsWith("=message=") }?.substring("=message=".length) ?: "Erreur RouterOS"
                    control == "!empty" -> Unit
                    control == "!done" -> {
                        // Count-only, /get and /find replies carry their value on !done itself, so
                        // it is added as a row.
                        val read = reads[index]; if ("count-only" in paramsList[index] || read.path.endsWith("/get") || read.path.endsWith("/find")) replyFields(sentence).takeIf { it.isNotEmpty() }?.let { rows[index] += it }
                        // A trap seen earlier for this tag turns its !done into a failure,
                        // discarding any rows gathered.
                        settled[index] = traps[index]?.let { Result.failure<List<Map<String, String>>>(IllegalStateException(RouterErrors.trap(user, read.path, it))) } ?: Result.success(rows[index].toList()); remaining--
                    }
                    else -> { closeInternal(); throw IOException("Réponse RouterOS inconnue.") }
                }
            }
        } catch (failure: IOException) {
            // With no read settled yet the failure propagates; otherwise only the unsettled reads fail.
            if (settled.all { it == null }) throw failure
            // The stream may stop mid-sentence, so the socket is closed before the unsettled reads
            // fail.
            closeInternal(); val timeout = IOException("Lecture trop lente : réessayez dans un instant.", failure)
            settled.indices.forEach { index -> if (settled[index] == null) settled[index] = Result.failure(timeout) }
        } finally { socket?.let { if (!it.isClosed) runCatching { it.soTimeout = 6000 } } }
        // Every slot is filled by this point, either by its !done or by the catch.
        return settled.map { checkNotNull(it) }
    }

    private fun executeBinaryCommandInternal(base: String, params: Map<String, String>, queries: List<String>,
        page: Pair<Int, Int>? = null, onRows: ((List<Map<String, String>>) -> Unit)? = null, timeoutOverrideMs: Long? = null,
        checkActive: () -> Unit = {}): List<Map<String, String>> {
        val tag = "k${++commandSequence}"; val command = mutableListOf(base).also { it += ".tag=$tag" }
        val finalParams = RouterReadPolicy.params(base, params).toMutableMap()
        // A limit-uptime that RouterOsTime.optional maps to null is dropped rather than sent.
        if ("limit-uptime" in finalParams) {
            val value = RouterOsTime.optional(finalParams.getValue("limit-uptime"))
            if (value == null) finalParams.remove("limit-uptime") else finalParams["limit-uptime"] = value
        }
        finalParams.forEach { (n, v) -> command += "=$n=$v" }; queries.forEach { command += "?$it" }; writeSentence(command)
        val result = ArrayList<Map<String, String>>(); val cancelTimeout = MILLISECONDS.toNanos(adaptiveTimeout(timeoutOverrideMs ?: RouterReadPolicy.timeout(base, finalParams)))
        var readDeadline = System.nanoTime() + cancelTimeout; val hardDeadline = System.nanoTime() + MINUTES.toNanos(3)
        // After a /cancel, both the command's !done and the cancel's !done are awaited.
        var cancelTag: String? = null; var skipped = 0; var softLimited = false; var cancelDone = false; var trapMessage: String? = null
        while (true) {
            checkActive()
            setReadDeadline(readDeadline); val reply = readSentence()
            if (reply.isEmpty()) continue
            val control = reply[0]; if (control == "!fatal") { closeInternal(); throw EOFException("Session terminée par RouterOS (!fatal)") }
            val tags = reply.firstOrNull { it.startsWith(".tag=") }
            if (cancelTag != null && tags == ".tag=$cancelTag") {
                if (control == "!trap") throw IOException("Annulation de lecture refusée par RouterOS.")
                if (control == "!done") cancelDone = true
                if (softLimited && cancelDone) break
                continue
            }
            if (tags != ".tag=$tag") continue
            // Each reply for this command pushes the deadline forward by cancelTimeout, but never
            // past hardDeadline. With a 10 000 ms timeout, a steady stream of rows can run for at
            // most 3 minutes.
            readDeadline = minOf(hardDeadline, System.nanoTime() + cancelTimeout)
            when {
                control == "!re" -> {
                    val row = reply.drop(1).filter { it.startsWith("=") && it.indexOf('=', 1) != -1 }.associate { it.substring(1, it.indexOf('=', 1)) to it.substring(it.indexOf('=', 1) + 1) }
                    // skipped counts every row. With page (20, 10), rows at positions 20 through
                    // 29 are kept.
                    if (page == null || (skipped >= page.first && result.size < page.second)) result += row; skipped++
                    if (onRows != null && result.size >= 100) { onRows(result.toList()); result.clear() }
                    // Once the page is full, a single /cancel with its own tag is sent. The loop
                    // then ends only after both !done replies arrive.
                    if (page != null && result.size == page.second && cancelTag == null) { val stop = "k${++commandSequence}"; cancelTag = stop; writeSentence(listOf("/cancel", "=tag=$tag", ".tag=$stop")) }
                }
                control == "!done" -> {
                    // The trap is raised only at !done, so the command's remaining replies are
                    // drained first.
                    trapMessage?.let { throw IllegalStateException(RouterErrors.trap(user, base, it)) }
                    if ("count-only" in finalParams || base.endsWith("/get") || base.endsWith("/find")) reply.drop(1).filter { it.startsWith("=") }.associate { it.substring(1, it.indexOf('=', 1)) to it.substring(it.indexOf('=', 1) + 1) }.takeIf { it.isNotEmpty() }?.let(result::add)
                    // The command finished before the cancel was acknowledged, so the cancel's
                    // !done is still awaited.
                    if (cancelTag != null && !cancelDone) { softLimited = true; continue }
                    break
                }
                // After our /cancel, a trap carrying =category=2 is not recorded as an error.
                control.startsWith("!trap") -> if (cancelTag == null || "=category=2" !in reply) trapMessage = reply.firstOrNull { it.startsWith("=message=") }?.substring("=message=".length) ?: "Erreur RouterOS"
                control == "!empty" -> Unit
                else -> { closeInternal(); throw IOException("Réponse RouterOS inconnue.") }
            }
        }
        // With onRows set, every row goes to the callback and the returned list is empty.
        if (onRows != null && result.isNotEmpty()) { onRows(result.toList()); result.clear() }
        return result
    }

    internal fun setReadDeadline(deadline: Long) {
        // A zero soTimeout would block forever, so the value is kept at 1 ms or more.
        val remaining = NANOSECONDS.toMillis(deadline - System.nanoTime()); if (remaining <= 0) throw SocketTimeoutException("Délai global RouterOS dépassé.")
        socket?.soTimeout = remaining.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    }

    override suspend fun addHotspotUsers(users: List<Map<String, String>>, beforeWindow: suspend () -> Unit, onResult: (Int, Result<Unit>) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) { addHotspotUsersBlock(users, this@RouterOsApi, beforeWindow, onResult) }

}
