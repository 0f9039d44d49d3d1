// Stand-in for the lamp, a device that can't run here: a small HTTP server on one loopback
// address, port 80, answering GET /api/config with its config line and GET /api/version with
// {"version":"..."}, as the app's code calls them.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LampStub(address: String, var config: String, private val version: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(address, 80), 0).apply {
        createContext("/api/config") { reply(it, config) }
        createContext("/api/version") { reply(it, "{\"version\":\"$version\"}") }
        start()
    }

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
