// Stand-in for the shop site's app API, which can't be reached here: the config that the site's
// admin keeps (site_config.json beside this file) at /public/api/android_app_config.php, and the push
// API at /public/api/app_push.php. It listens on 127.0.0.1 on a free port and is started in-process
// by the tests and the README's start command.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class ShopSite : AutoCloseable {
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    /** What the config API serves; a run may change it, and "enabled": false switches the app off. */
    val config = JSONObject(File("stubs/site_config.json").readText().replace("{site}", url))

    /** Registered devices by device_uuid, each with the registration that it sent last. */
    val devices = ConcurrentHashMap<String, JSONObject>()
    private val messages = CopyOnWriteArrayList<JSONObject>()
    private val lastId = AtomicLong()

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
        "/public/api/app_push.php" -> answer(exchange, 200, push(exchange))
        else -> answer(exchange, 404, failure("not_found"))
    }

    private fun servedConfig(): JSONObject = synchronized(config) {
        if (!config.optBoolean("enabled", true)) failure("app_disabled")
        else JSONObject(config.toString()).put("ok", true)
    }

    /** Queues a message with channel, title, body, url, image_url and event_type; gives its id. */
    fun queue(message: JSONObject): Long {
        val id = lastId.incrementAndGet()
        messages.add(JSONObject(message.toString()).put("id", id))
        return id
    }

    private fun push(exchange: HttpExchange): JSONObject {
        val ok = JSONObject().put("ok", true)
        if (exchange.requestMethod == "POST") {
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            when (body.optString("action")) {
                "register" -> devices[body.getString("device_uuid")] = body
                "send" -> return ok.put("id", queue(body))
                else -> return failure("unknown_action")
            }
            return ok
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        if (query["action"] != "poll") return failure("unknown_action")
        val after = query["after_id"]?.toLongOrNull() ?: 0L
        val deadline = System.currentTimeMillis() + 1000L * (query["wait"]?.toIntOrNull() ?: 0)
        var found = pending(query["channel"], after)
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            found = pending(query["channel"], after)
        }
        return ok.put("messages", JSONArray(found))
    }

    private fun pending(channel: String?, after: Long) =
        messages.filter { it.optString("channel") == channel && it.getLong("id") > after }

    private fun failure(error: String) = JSONObject().put("ok", false).put("error", error)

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
