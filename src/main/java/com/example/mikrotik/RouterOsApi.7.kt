package com.example.mikrotik

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RouterOsApi(
    private val accessGuard: () -> Unit
) : RouterAcknowledgedBatchTransport {

    enum class Transport { BINARY, REST }

    private val socketMutex = Mutex()

    private var transport: Transport = Transport.BINARY

    override suspend fun executeReads(reads: List<RouterRead>): List<Result<List<Map<String, String>>>> {
        // Grouping needs at least two reads, each a print or a monitor-traffic with "once";
        // anything else runs one by one.
        val batchable = reads.size > 1 && reads.all { read ->
            read.path.endsWith("/print") ||
                (read.path.endsWith("/monitor-traffic") && read.params.containsKey("once"))
        }
        return (if (batchable) {
            withContext<List<Result<List<Map<String, String>>>>?>(Dispatchers.IO) {
                try {
                    accessGuard()
                } catch (exception: Exception) {
                    return@withContext reads.map { Result.failure(exception) }
                }
                socketMutex.withLock {
                    try {
                        // The guard is checked again under the lock, because conditions may change
                        // while waiting for the socket.
                        accessGuard()
                    } catch (exception: Exception) {
                        return@withContext reads.map { Result.failure(exception) }
                    }
                    // A null result from this block falls through to sequentialReads at the end,
                    // as does a failed login below.
                    if (transport == Transport.REST) return@withContext null
                    
                    closeIfIdle()
                    if (!isSocketLive()) {
                        try {
                            performBinaryLoginAndGetIdentity()
                            transport = Transport.BINARY
                        } catch (exception: Exception) {
                            closeInternal()
                            return@withContext null
                        }
                    }
                    try {
                        pipelinedReadsInternal(reads)
                    } catch (exception: Exception) {
                        // Le fil semble mort : nettoyer, puis tenter UNE reprise
                        // silencieuse (reconnexion + nouvel essai groupé) avant
                        // d'abandonner.
                        if (exception is IOException) closeInternal()
                        var failure = exception
                        // Only one silent retry, and only for an IOException that ReadDiagnosis
                        // classifies as "cut"; any other failure goes straight to the error
                        // results below.
                        val recovered = if (exception is IOException && ReadDiagnosis.kindOf(exception) == "cut") {
                            runCatching {
                                performBinaryLoginAndGetIdentity()
                                transport = Transport.BINARY
                                pipelinedReadsInternal(reads)
                            }.also { outcome ->
                                when {
                                    outcome.isSuccess -> ConnectionLog.add(
                                        cleanedHost, port, "API", "reprise après coupure",
                                        true, "${reads.size} lecture(s) groupée(s) réussies après une reconnexion"
                                    )
                                    outcome.exceptionOrNull() != null -> closeInternal()
                                }
                            }
                        } else {
                            null
                        }
                        // With no successful recovery, every read gets the same failure; an
                        // IOException is wrapped in a message for the user, keeping the cause.
                        recovered?.getOrNull() ?: run {
                            if (failure is IOException) {
                                failure = IOException("Lecture interrompue : actualisez pour réessayer.", failure)
                            }
                            reads.map { Result.failure(failure) }
                        }
                    }
                }
            }
        } else null)
        ?: sequentialReads(reads)
    }

    private suspend fun sequentialReads(reads: List<RouterRead>): List<Result<List<Map<String, String>>>> =
        reads.map { read -> executeCommand(read.path, read.params, read.queries) }

    private fun replyFields(reply: List<String>): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // The first word is skipped; only "=key=value" words become fields, and words without a
        // second '=' are ignored.
        for (field in reply.drop(1)) {
            if (!field.startsWith("=")) continue
            val separator = field.indexOf('=', 1)
            if (separator == -1) continue
            // The key runs to the second '=', so "=name=a=b" gives name to "a=b".
            result[field.substring(1, separator)] = field.substring(separator + 1)
        }
        return result
    }

}
