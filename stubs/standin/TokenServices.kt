// Stand-ins for the two token services: the room service (POST /room/create, at the app's BU) that
// issues call tokens, and the sync-token service (POST /get-token, at the app's sncshrsvan()) that
// issues sync tokens. Both hand out tokens of Tokens, which the call and sync stand-ins accept.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URI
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
            val room = StandIns.query(exchange.requestURI, "room_name")
            if (body.optString("accessKey") != StandIns.accessKey || room.isNullOrEmpty()) {
                401 to JSONObject().put("error", "access refused")
            } else {
                200 to JSONObject().put("token", Tokens.issue(room, StandIns.syncServer))
            }
        }
    }

    private fun serve(address: URI, path: String, handle: (HttpExchange, JSONObject) -> Pair<Int, JSONObject>) {
        val server = StandIns.httpServer(address) ?: return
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
}
