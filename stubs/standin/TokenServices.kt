// Stand-ins for the two token services: the room service (POST /room/create, at the app's BU) that
// issues call tokens, and the sync-token service (POST /get-token, at the app's sncshrsvan()) that
// issues sync tokens. Both hand out tokens of Tokens, which the call and sync stand-ins accept.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

object TokenServices {

    private val servers = mutableListOf<HttpServer>()

    fun start() {
        serve(StandIns.roomService, "/room/create") { exchange, body ->
            if (exchange.requestHeaders.getFirst("origin") != StandIns.roomOrigin) {
                403 to JSONObject().put("error", "origin not allowed")
            } else {
                val room = body.getString("roomName")
                val stream = body.getString("stream")
                if (stream.isEmpty()) 400 to JSONObject().put("error", "stream missing") else 200 to JSONObject()
                    .put("toStart", 0)
                    .put("token", Tokens.issue(room, StandIns.callServer, stream))
                    .put("roomLink", StandIns.roomOrigin + "/room/" + room)
                    .put("stream", stream)
            }
        }
        serve(StandIns.syncTokenService, "/get-token") { exchange, body ->
            val room = query(exchange.requestURI, "room_name")
            if (body.optString("accessKey") != StandIns.accessKey || room.isNullOrEmpty()) {
                401 to JSONObject().put("error", "access refused")
            } else {
                200 to JSONObject().put("token", Tokens.issue(room, StandIns.syncServer))
            }
        }
    }

    private fun serve(address: URI, path: String, handle: (HttpExchange, JSONObject) -> Pair<Int, JSONObject>) {
        val server = try {
            HttpServer.create(InetSocketAddress(address.host, address.port), 0)
        } catch (e: BindException) {
            return // already served by the stand-ins of another class loader
        }
        server.createContext(path) { exchange ->
            val (status, answer) = try {
                if (exchange.requestMethod != "POST") 405 to JSONObject().put("error", "POST only")
                else handle(exchange, JSONObject(exchange.requestBody.readBytes().decodeToString()))
            } catch (e: Exception) {
                400 to JSONObject().put("error", e.message)
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("content-type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers.add(server)
    }

    /** Stops both services, as an unreachable server would be. */
    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }

    private fun query(uri: URI, name: String): String? = uri.rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }
        ?.firstOrNull { it[0] == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
}
