// Stand-in for the video call's server (outside this app): its signalling, JSON-RPC 2.0 over wss
// as session/SessionClient reads it. Rooms come from the tokens that Tokens issued for
// StandIns.callServer; it keeps each room's participants with their ids, names and settings, and
// tells the others of joins, leaves, settings and messages. It has no media server: a request
// for media (SDP, ICE candidates) gets a JSON-RPC "method not found" error.
package standin

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

object CallServer {

    private class Member(val socket: WebSocket, val id: String, val name: String, val room: String, val oldId: String) {
        var mutedAudio = false
        var mutedVideo = false

        fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name)
            .put("settings", JSONObject().put("mutedAudio", mutedAudio).put("mutedVideo", mutedVideo))
            .apply { if (oldId.isNotEmpty()) put("oldParticipantId", oldId) }
    }

    private val members = mutableListOf<Member>()

    /** Participants whose socket was lost, by id, until they rejoin under a new id. */
    private val lost = mutableMapOf<String, Member>()
    private val ids = AtomicInteger()

    fun start() {
        val bound = CountDownLatch(1)
        val server = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) =
                left(conn, code == CloseFrame.ABNORMAL_CLOSE)
            override fun onMessage(conn: WebSocket, message: String) = handle(conn, JSONObject(message))
            // Without a connection the server itself failed.
            override fun onError(conn: WebSocket?, ex: Exception) {
                if (conn == null) bound.countDown()
            }
            override fun onStart() = bound.countDown()
        }
        server.start()
        bound.await(10, TimeUnit.SECONDS)
        if (!StandIns.secure(StandIns.callServer, server.port)) server.stop()
    }

    /** Cuts the socket of the participant [name] in [room] without a closing handshake, as a lost network does (1006). */
    fun drop(room: String, name: String) {
        synchronized(this) { members.find { it.room == room && it.name == name } }?.socket?.closeConnection(CloseFrame.ABNORMAL_CLOSE, "lost")
    }

    @Synchronized
    private fun handle(conn: WebSocket, request: JSONObject) {
        val id = request.opt("id")
        val method = request.optString("method")
        val params = request.optJSONObject("params") ?: JSONObject()
        val grant = Tokens.grant(StandIns.query(URI(conn.resourceDescriptor), "jwt"))?.takeIf { it.host == StandIns.callServer }
        val member = members.find { it.socket == conn }
        val result = when {
            grant == null -> return error(conn, id, 106, "The token was not issued for this server")
            method == "getIceServers" -> JSONObject().put("iceServers", JSONArray().put(
                JSONObject().put("urls", JSONArray().put("stun:" + StandIns.callServer.substringBeforeLast(':') + ":3478"))))
            method == "joinRoom" || method == "rejoinRoom" -> join(conn, grant.room, params)
            member == null -> return error(conn, id, 102, "Not in a room")
            method == "updateSettings" -> {
                val enabled = params.optString("mediaState") == "ENABLED"
                if (params.optString("mediaType") == "AUDIO") member.mutedAudio = !enabled else member.mutedVideo = !enabled
                notify(member, "participantUpdatedSettings", JSONObject().put("participantId", member.id)
                    .put("mediaType", params.optString("mediaType")).put("mediaState", params.optString("mediaState")))
                JSONObject()
            }
            method == "sendMessage" -> {
                notify(member, "newNotification", JSONObject().put("participantId", member.id).put("message", params.optString("message")))
                JSONObject()
            }
            else -> return error(conn, id, -32601, "Method not found: $method")
        }
        send(conn, JSONObject().put("id", id).put("result", result))
    }

    /** A rejoin under the id of a participant lost in this room carries that id and its settings. */
    private fun join(conn: WebSocket, room: String, params: JSONObject): JSONObject {
        val before = lost.remove(params.optString("oldParticipantId"))?.takeIf { it.room == room }
        val member = Member(conn, "p" + ids.incrementAndGet(), params.optString("name"), room, before?.id ?: "")
        before?.let { member.mutedAudio = it.mutedAudio; member.mutedVideo = it.mutedVideo }
        val others = members.filter { it.room == room }
        members.add(member)
        notify(member, "newParticipant", member.toJson())
        return JSONObject().put("sessionId", member.id).put("participants", JSONArray(others.map { it.toJson() }))
    }

    @Synchronized
    private fun left(conn: WebSocket, connectionLost: Boolean) {
        val member = members.find { it.socket == conn } ?: return
        members.remove(member)
        if (connectionLost) lost[member.id] = member
        notify(member, "participantLeft", JSONObject().put("participantId", member.id).put("connectionLost", connectionLost))
    }

    private fun notify(from: Member, method: String, params: JSONObject) {
        members.filter { it.room == from.room && it !== from }
            .forEach { send(it.socket, JSONObject().put("method", method).put("params", params)) }
    }

    private fun error(conn: WebSocket, id: Any?, code: Int, message: String) =
        send(conn, JSONObject().put("id", id).put("error", JSONObject().put("code", code).put("message", message)))

    private fun send(conn: WebSocket, message: JSONObject) {
        if (conn.isOpen) conn.send(message.put("jsonrpc", "2.0").toString())
    }
}
