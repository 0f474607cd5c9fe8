package com.example.mikrotik

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun RouterOsApi.addHotspotUsers(
    users: List<Map<String, String>>,
    beforeWindow: suspend () -> Unit,
    onResult: (Int, Result<Unit>) -> Unit
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        require(users.isNotEmpty())
        createdIds.clear()
        val usersToSend = users.map { user ->
            user.toMutableMap().apply {
                if (contains("limit-uptime")) {
                    // A limit-uptime value that RouterOsTime cannot turn into a value is dropped
                    // rather than sent.
                    RouterOsTime.optional(getValue("limit-uptime"))?.let { put("limit-uptime", it) }
                        ?: remove("limit-uptime")
                }
            }
        }
        check(!readOnly)
        accessGuard()
        socketMutex.withLock {
            if (transport != RouterOsApi.Transport.REST && !isSocketLive()) {
                performBinaryLoginAndGetIdentity()
                transport = RouterOsApi.Transport.BINARY
            }

            // Users are sent in windows of 100. Indexes into usersToSend are kept so that onResult
            // reports each user's original position.
            val chunks = usersToSend.indices.toList().chunked(100)
            chunks.forEach { chunk ->
                beforeWindow()
                accessGuard()
                if (transport == RouterOsApi.Transport.REST) {
                    chunk.forEach { index ->
                        accessGuard()
                        val result = executeRestCommand("/ip/hotspot/user/add", usersToSend[index])
                        onResult(index, result.fold({ Result.success(Unit) }, { Result.failure(it) }))
                        // Over REST, the first failure stops the rest of the chunk, after its own
                        // result has been reported.
                        result.exceptionOrNull()?.let { throw it }
                    }
                    return@forEach
                }

                // Send the whole chunk first, then match the replies to users by their tag.
                val pending = mutableMapOf<String, Int>()
                val errors = mutableMapOf<String, String>()
                chunk.forEach { index ->
                    commandSequence++
                    val tag = "k$commandSequence"
                    pending[tag] = index
                    writeSentence(
                        listOf("/ip/hotspot/user/add", ".tag=$tag")
                            + usersToSend[index].map { (key, value) -> "=$key=$value" },
                        false
                    )
                }
                outputStream!!.flush()

                // Each reply gets up to 20 s, and every completed command restarts that window.
                // The whole batch is still capped at 120 s from this point.
                var readDeadline = System.nanoTime() + 20_000_000_000L
                val batchDeadline = System.nanoTime() + 120_000_000_000L
                while (pending.isNotEmpty()) {
                    setReadDeadline(readDeadline)
                    val sentence = readSentence()
                    // A !fatal reply means the session has ended, so every pending user is
                    // abandoned. Throwing an IOException here closes the socket below.
                    if (sentence.firstOrNull() == "!fatal") throw EOFException("Session RouterOS interrompue.")
                    val tag = sentence.firstOrNull { it.startsWith(".tag=") }?.removePrefix(".tag=")
                        ?: continue
                    // Replies that carry no tag, or a tag outside this chunk, are skipped so they
                    // cannot be matched to the wrong user.
                    if (tag !in pending) continue
                    val marker = sentence.firstOrNull()
                    // A !trap only records the error message. The user stays pending until its
                    // !done arrives, and only then is onResult called.
                    if (marker == "!trap") {
                        errors[tag] = sentence.firstOrNull { it.startsWith("=message=") }?.substring(9)
                            ?: "Refus RouterOS."
                    } else if (marker == "!done") {
                        readDeadline = minOf(batchDeadline, System.nanoTime() + 20_000_000_000L)
                        val index = pending.remove(tag)!!
                        val error = errors[tag]
                        if (error == null) {
                            // Only a returned id that starts with "*" is stored, keyed by the
                            // user's name.
                            sentence.firstOrNull { it.startsWith("=ret=") }
                                ?.removePrefix("=ret=")
                                ?.takeIf { it.startsWith("*") }
                                ?.let { createdIds[usersToSend[index].getValue("name")] = it }
                        }
                        onResult(
                            index,
                            if (error == null) Result.success(Unit)
                            else Result.failure(IllegalStateException(error))
                        )
                    }
                }

                // Every user in the chunk has already been reported. The first error then stops
                // any later chunks from being sent.
                errors.values.firstOrNull()?.let {
                    throw IllegalStateException(it)
                }
            }
        }
        Result.success(Unit)
    } catch (error: Exception) {
        // On cancellation the connection is closed, because replies may still be in flight. The
        // cancellation is then rethrown.
        if (error is CancellationException) {
            closeInternal()
            throw error
        }
        if (error is IOException) closeInternal()
        Result.failure(
            if (error is IOException) IOException(
                "Réponse du routeur perdue. Le groupe en cours doit être vérifié avant de relancer ; aucune écriture n'a été répétée.",
                error
            ) else error
        )
    } finally {
        // The socket timeout is reset to 6 s, since setReadDeadline changed it during the batch.
        socket?.takeIf { !it.isClosed }?.runCatching { soTimeout = 6_000 }
    }
}
