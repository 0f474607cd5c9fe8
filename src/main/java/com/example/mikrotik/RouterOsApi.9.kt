package com.example.mikrotik

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the RouterOS API over either the binary socket protocol or REST. Socket access goes
 * through socketMutex, and accessGuard runs inside that lock before startup reads.
 */
class RouterOsApi(
    hostRaw: String, 
    private var port: Int, 
    private val user: String, 
    private val pass: String, 
    private var useTls: Boolean,
    private val accessGuard: () -> Unit = {}
) : RouterAcknowledgedBatchTransport {
    enum class Transport { BINARY, REST }

    companion object {
        private const val BINARY_PORT = 8728
        private const val BINARY_TLS_PORT = 8729
        private const val HTTP_PORT = 80
        private const val HTTPS_PORT = 443
    }
    private var socket: Socket? = null; private var inputStream: InputStream? = null; private var outputStream: OutputStream? = null
    private val cleanedHost = hostRaw.replace(Regex("(?i)^https?://"), "").trim().removeSuffix("/")
    internal var commandSequence = 0L
    internal val socketMutex = Mutex()
    private var reader: RouterOsApi? = null
    
    var transport: Transport? = null
        private set

    // Returns one list of rows per command, keyed by command path. On the binary transport all six
    // are pipelined over one connection.
    suspend fun startupReads(): Map<String, List<Map<String, String>>> = withContext(Dispatchers.IO) {
        socketMutex.withLock {
            accessGuard()
            val commands = listOf(
                "/system/resource/print",
                "/system/clock/print",
                "/ip/hotspot/print",
                "/ip/hotspot/user/profile/print",
                "/ip/hotspot/user/print",
                "/ip/hotspot/active/print"
            )
            // For users and active sessions only the count is requested, not every entry.
            val requests = commands.associateWith { command ->
                RouterReadPolicy.params(
                    command,
                    if (command in setOf("/ip/hotspot/user/print", "/ip/hotspot/active/print")) {
                        mapOf(
                            "count-only" to "",
                            ".proplist" to ".id"
                        )
                    } else {
                        emptyMap()
                    }
                )
            }

            // REST has no pipelining: each command is a separate request, and the first failure is
            // thrown.
            if (transport == Transport.REST) {
                return@withContext requests.mapValues { (command, params) ->
                    executeRestCommand(command, params).getOrThrow()
                }
            }
            return@withContext try {
                closeIfIdle()
                if (!isSocketLive()) {
                    performBinaryLoginAndGetIdentity()
                    transport = Transport.BINARY
                }

                val activeTags = mutableMapOf<String, String>()
                val collected = commands.associateWithTo(mutableMapOf()) { mutableListOf<Map<String, String>>() }
                val failures = mutableListOf<String>()
                // All commands are written before a single flush; replies are matched back by their .tag.
                requests.forEach { (command, params) ->
                    val tag = "k${++commandSequence}"
                    activeTags[tag] = command
                    val sentence = buildList {
                        add(command)
                        add(".tag=$tag")
                        params.forEach { (name, value) -> add("=$name=$value") }
                    }
                    writeSentence(sentence, flush = false)
                }
                val headerStream = outputStream
                // Non-null here, because writeSentence already threw if the stream was missing.
                headerStream!!.flush()
                // One deadline covers the whole batch. It is re-applied before every read, so
                // total waiting stays bounded however many sentences arrive.
                val responseDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(adaptiveTimeout(20_000))

                while (activeTags.isNotEmpty()) {
                    setReadDeadline(responseDeadline)
                    val sentence = readSentence()
                    // A fatal reply ends the session. As an IOException, it also closes the socket
                    // in the catch below.
                    if (sentence.firstOrNull() == "!fatal") {
                        throw EOFException("Session RouterOS terminée.")
                    }
                    val tag = sentence.firstOrNull { it.startsWith(".tag=") }
                        ?.substring(5) ?: continue
                    val command = activeTags[tag] ?: continue
                    val item = mutableMapOf<String, String>()
                    sentence.forEach { word ->
                        if (word.startsWith("=")) {
                            // Attribute words look like "=name=value". Searching from index 1
                            // finds the separator, so "=uptime=1d2h" gives "uptime" → "1d2h", and
                            // any later '=' stays in the value.
                            val value = word.indexOf('=', 1)
                            item[word.substring(1, value)] = word.substring(value + 1)
                        }
                    }
                    when (sentence.firstOrNull()) {
                        "!re" -> collected.getValue(command).add(item)
                        "!trap" -> failures += "$command : ${item["message"]}"
                        "!done" -> {
                            // A !done carrying attributes, such as the count-only result, is kept
                            // as a row.
                            if (item.isNotEmpty()) collected.getValue(command).add(item)
                            activeTags.remove(tag)
                        }
                    }
                }
                if (failures.isNotEmpty()) {
                    error(failures.joinToString("\n"))
                }
                collected
            } catch (exception: Exception) {
                // Only I/O failures drop the connection. Trap errors leave it open for reuse.
                if (exception is IOException) closeInternal()
                throw exception
            }
        }
    }

    internal fun executeRestCommand(
        path: String,
        params: Map<String, String>,
        queries: List<String> = emptyList()
    ): Result<List<Map<String, String>>> {
        return try {
            val protocol = if (useTls) "https" else "http"
            // Binary API ports map to the web default for the scheme, e.g. 8729 with TLS gives
            // 443. Any other port is used as given.
            val targetPort = when (port) {
                BINARY_PORT, BINARY_TLS_PORT -> if (useTls) HTTPS_PORT else HTTP_PORT
                else -> port
            }
            val restPath = path.removePrefix("/")
            val url = "$protocol://$cleanedHost:$targetPort/rest/$restPath"

            val requestBuilder = Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(user, pass))

            val requestParameters = RouterReadPolicy.params(path, params).toMutableMap()
            if (requestParameters.containsKey("limit-uptime")) {
                val timeoutCandidate = RouterOsTime.optional(requestParameters.getValue("limit-uptime"))
                // A limit-uptime value that RouterOsTime.optional rejects is removed instead of
                // being sent.
                if (timeoutCandidate == null) requestParameters.remove("limit-uptime") else requestParameters["limit-uptime"] = timeoutCandidate
            }
            val body = JSONObject(requestParameters)
            if (queries.isNotEmpty()) {
                body.put(".query", JSONArray(queries))
            }
            requestBuilder.post(body.toString().toRequestBody("application/json".toMediaType()))

            val client = getHttpClient().newBuilder()
                .callTimeout(adaptiveTimeout(RouterReadPolicy.timeout(path, requestParameters)), TimeUnit.MILLISECONDS)
                .readTimeout(adaptiveTimeout(RouterReadPolicy.timeout(path, requestParameters)), TimeUnit.MILLISECONDS)
                .build()
            val response = client.newCall(requestBuilder.build()).execute()

            // A JSON array becomes rows, and an object becomes one row. A blank body succeeds with
            // no rows; any other body fails.
            response.use { response ->
                val bodyContent = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The router's "detail" text is appended when the error body is JSON.
                    val routerError = runCatching { JSONObject(bodyContent).optString("detail") }.getOrDefault("")
                    return Result.failure(
                        Exception("RouterOS REST HTTP ${response.code}" + if (routerError.isNotBlank()) ": $routerError" else "")
                    )
                }
                val result = mutableListOf<Map<String, String>>()
                val trimmedBody = bodyContent.trim()
                when {
                    trimmedBody.startsWith("[") -> {
                        val jsonArray = JSONArray(bodyContent)
                        for (index in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(index)
                            val map = mutableMapOf<String, String>()
                            val keys = item.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                map[key] = item.optString(key, "")
                            }
                            result += map
                        }
                    }

                    trimmedBody.startsWith("{") -> {
                        val jsonObject = JSONObject(bodyContent)
                        val map = mutableMapOf<String, String>()
                        val keys = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            map[key] = jsonObject.optString(key, "")
                        }
                        result += map
                    }

                    bodyContent.isNotBlank() -> {
                        return Result.failure(IOException("Réponse REST invalide : JSON attendu."))
                    }
                }
                Result.success(result)
            }
        } catch (exception: Exception) {
            // Exceptions are returned as failures and never thrown to the caller.
            Result.failure(exception)
        }
    }

    fun close() {
        if (transport == Transport.BINARY) {
            runCatching {
                // Best effort: ask the router to end the session, waiting at most one second.
                socket?.soTimeout = 1000
                writeSentence(listOf("/quit"))
            }
        }
        reader?.close()
        reader = null
        transport = null
        closeInternal()
    }

    internal fun closeInternal() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        // Nulling the streams makes later writes fail with EOFException instead of using a closed
        // socket.
        socket = null
        inputStream = null
        outputStream = null
    }

    // Each word is length-prefixed. flush = false lets callers batch several sentences before one
    // flush.
    internal fun writeSentence(words: List<String>, flush: Boolean = true) {
        val output = outputStream ?: throw EOFException("Socket non connecté")
        words.forEach { word ->
            val bytes = word.toByteArray(Charsets.UTF_8)
            writeLength(bytes.size, output); output.write(bytes)
        }
        // A zero length ends the sentence.
        output.write(0)
        if (flush) output.flush()
    }
}
