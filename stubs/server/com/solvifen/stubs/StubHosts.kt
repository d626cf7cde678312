/*
 * Stand-in for every host the app names (playlists, schedule, notices, ad config, stats, update
 * host and stream hosts): one HTTP server on 127.0.0.1 serving the files under stubs/hosts/<host>/<path>,
 * answering 404 for what it does not hold, and recording every request (with POST bodies, such as
 * the stats pings) in a log read at /_stub/log. start() also routes every http and https URL of this
 * JVM to it, so no request leaves the machine.
 */
package com.solvifen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Collections
import java.util.concurrent.Executors

object StubHosts {
    private const val PORT_PROPERTY = "solvifen.stubs.port"
    /** While this system property is "true", every routed request fails to connect. */
    const val OFFLINE_PROPERTY = "solvifen.stubs.offline"
    /** A folder laid out like stubs/hosts whose files, while this system property names it, are served first. */
    const val OVERLAY_PROPERTY = "solvifen.stubs.overlay"

    /**
     * Starts the server and the routing once per JVM (test classes may live in several class
     * loaders, so the port is kept in a system property) and returns the server's base URL.
     */
    @Synchronized
    fun start(): URL {
        System.getProperty(PORT_PROPERTY)?.let { return URL("http://127.0.0.1:$it/") }
        val root = File(System.getProperty("solvifen.stubs.root", "stubs/hosts")).absoluteFile
        val log = Collections.synchronizedList(ArrayList<String>())
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> ex.use { serve(it, root, log) } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        // Made before the factory is set, so it keeps the JDK's own http handler.
        val base = URL("http://127.0.0.1:${server.address.port}/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol == "http" || protocol == "https") Router(base) else null
        }
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        return base
    }

    /** The requests served so far, one line each: "GET host/path?query" or "POST host/path body". */
    fun log(): List<String> =
        URL(start(), "/_stub/log").readText().lines().filter { it.isNotEmpty() }

    private fun serve(ex: HttpExchange, root: File, log: MutableList<String>) {
        val path = ex.requestURI.path
        if (path == "/_stub/log") return reply(ex, 200, log.joinToString("\n").toByteArray())
        val body = ex.requestBody.readBytes()
        val query = ex.requestURI.rawQuery?.let { "?$it" }.orEmpty()
        log.add("${ex.requestMethod} ${path.removePrefix("/")}$query" + if (body.isEmpty()) "" else " " + String(body))
        if (ex.requestMethod == "POST") return reply(ex, 200, "{\"ok\":true}".toByteArray())
        val file = System.getProperty(OVERLAY_PROPERTY)?.let { File(it, path) }?.takeIf { it.isFile } ?: File(root, path)
        if (!file.isFile) return reply(ex, 404, "not found".toByteArray())
        ex.responseHeaders.add("Content-Type", when (file.extension) {
            "m3u8" -> "application/vnd.apple.mpegurl"
            "m3u" -> "audio/x-mpegurl"
            "ts" -> "video/mp2t"
            "png" -> "image/png"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/json"
        })
        reply(ex, 200, file.readBytes())
    }

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /** Sends http://host/path and https://host/path to the server as /host/path. */
    private class Router(private val base: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = target(u).openConnection()
        override fun openConnection(u: URL, p: Proxy): URLConnection = target(u).openConnection(p)

        // URL(base, …) keeps base's handler, the JDK's http one.
        private fun target(u: URL): URL = when {
            System.getProperty(OFFLINE_PROPERTY) == "true" -> URL(base, "http://127.0.0.1:9" + u.file)
            u.host == base.host && u.port == base.port -> URL(base, u.file)
            else -> URL(base, "/" + u.host + u.file)
        }
    }
}
