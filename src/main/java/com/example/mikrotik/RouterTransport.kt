package com.example.mikrotik

/**
 * A connection that runs RouterOS commands: the router client and what the engines are handed.
 */
interface RouterTransport {
    suspend fun executeCommand(
        path: String,
        params: Map<String, String> = emptyMap(),
        queries: List<String> = emptyList()
    ): Result<List<Map<String, String>>>

    /** One result per read, in order; a transport that cannot batch runs them one by one. */
    suspend fun executeReads(reads: List<RouterRead>): List<Result<List<Map<String, String>>>> =
        reads.map { executeCommand(it.path, it.params, it.queries) }
}
