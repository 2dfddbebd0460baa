// Stand-in for the shop site's app API, which can't be reached here: the config that the site's
// admin keeps (site_config.json beside this file) at /public/api/android_app_config.php. It listens
// on 127.0.0.1 on a free port and is started in-process by the tests and the README's start command.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject

class ShopSite : AutoCloseable {
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    /** What the config API serves; a run may change it, and "enabled": false switches the app off. */
    val config = JSONObject(File("stubs/site_config.json").readText().replace("{site}", url))

    init {
        server.executor = pool
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange) = when (exchange.requestURI.path) {
        "/public/api/android_app_config.php" -> answer(exchange, 200, servedConfig())
        else -> answer(exchange, 404, JSONObject().put("ok", false).put("error", "not_found"))
    }

    private fun servedConfig(): JSONObject = synchronized(config) {
        if (!config.optBoolean("enabled", true)) JSONObject().put("ok", false).put("error", "app_disabled")
        else JSONObject(config.toString()).put("ok", true)
    }

    private fun answer(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }
}
