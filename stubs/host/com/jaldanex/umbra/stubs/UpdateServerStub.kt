/*
 * Stand-in for the latest-release API and the site's downloads/meta.json, which can't be reached
 * from here: an HTTP server on 127.0.0.1 that serves the files under the folder it is given, by
 * path, and answers 404 for anything it lacks.
 */
package com.jaldanex.umbra.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class UpdateServerStub(private val root: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** How many requests it has answered. */
    val requests = AtomicInteger()

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            val file = File(root, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
