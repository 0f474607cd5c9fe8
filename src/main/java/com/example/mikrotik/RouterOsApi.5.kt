package com.example.mikrotik

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Runs RouterOS requests over either the binary API socket or the REST transport.
class RouterOsApi : RouterAcknowledgedBatchTransport {
    private enum class Transport { BINARY, REST }

    private val socketMutex = Mutex()
    private var transport: Transport = Transport.BINARY

    override suspend fun executeCommand(path: String, params: Map<String, String>, queries: List<String>): Result<List<Map<String, String>>> {
        return executeRequest(
            path,
            params,
            queries,
            null
        )
    }

    suspend fun quickRead(
        path: String,
        params: Map<String, String>,
        timeoutMs: Long = 10_000
    ): Result<List<Map<String, String>>> = withContext(Dispatchers.IO) {
        socketMutex.withLock {
            try {
                // REST mode skips the socket and login entirely.
                if (transport == Transport.REST) return@withContext executeRestCommand(path, params, emptyList())
                closeIfIdle()
                // After an idle close or a failed call, log in again before sending and switch
                // back to binary.
                if (!isSocketLive()) {
                    performBinaryLoginAndGetIdentity()
                    transport = Transport.BINARY
                }
                Result.success(executeBinaryCommandInternal(path, params, emptyList(), overallTimeoutMs = timeoutMs))
            } catch (e: Exception) {
                // Cancellation closes the socket and is rethrown, not wrapped. Other IOExceptions
                // also close it; any other exception leaves the connection open and comes back as
                // a failure.
                if (e is CancellationException) {
                    closeInternal()
                    throw e
                }
                if (e is IOException) closeInternal()
                Result.failure(e)
            }
        }
    }


    suspend fun usersWindow(offset: Int, size: Int, queries: List<String>): Result<List<Map<String, String>>> =
        tableWindow("/ip/hotspot/user/print", offset, size, queries)

    suspend fun tableWindow(path: String, offset: Int, size: Int, queries: List<String>): Result<List<Map<String, String>>> {
        require(path.endsWith("/print"))
        // Offset must not be negative and size must be 1 to 100, so offset 200 with size 50 is
        // accepted.
        require(offset >= 0 && size in 1..100)
        val params = emptyMap<String, String>()
        val window = offset to size

        return executeRequest(path, params, queries, window)
    }

    suspend fun streamRows(
        path: String,
        params: Map<String, String>,
        onRows: (List<Map<String, String>>) -> Unit
    ): Result<Unit> {
        require(path.endsWith("/print"))
        // Streamed reads must name the fields they return.
        require(params.containsKey(".proplist"))
        return executeRequest(
            path,
            params,
            emptyList(),
            null,
            onRows
        ).map { Unit }
    }

}
