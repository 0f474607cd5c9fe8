// Stand-in for a RouterOS package download server (not MikroTik's server, not its code): plain
// HTTP on loopback, serving the files of one folder under their paths there. HEAD answers a file's
// size, GET its bytes; any other path is 404. The app reaches it through its setting
// kawar.downloads, the stand-in router through /tool/fetch.
package stubs.downloads

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class PackageServer private constructor(private val http: HttpServer) {
    val port: Int get() = http.address.port

    /** Value of the app's download setting (system property kawar.downloads) for this server. */
    val setting: String get() = "http://127.0.0.1:$port"

    fun stop() = http.stop(0)

    companion object {
        /** Serves [root] on [port] (0 = a free port). */
        fun start(root: File, port: Int = 0): PackageServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            http.createContext("/") { x ->
                val file = File(root, x.requestURI.path).takeIf { it.isFile }
                when {
                    file == null -> x.sendResponseHeaders(404, -1)
                    x.requestMethod == "HEAD" -> {
                        x.responseHeaders["Content-Length"] = file.length().toString()
                        x.sendResponseHeaders(200, -1)
                    }
                    else -> {
                        x.sendResponseHeaders(200, file.length())
                        x.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                    }
                }
                x.close()
            }
            http.start()
            return PackageServer(http)
        }

        /** `[port] [folder]`: serves the folder (default the current one) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(File(args.getOrElse(1) { "." }), args.firstOrNull()?.toInt() ?: 8080)
            println("Package stand-in on port ${server.port}")
            println("Setting: -Dkawar.downloads=${server.setting}")
        }
    }
}
