// Stand-in for the sync server that keeps the viewers of a room in step (the app's SyncSdk talks to
// it through app/sync's SyncSocketClient): wss on StandIns.syncServer, groups by the token's rid,
// clients by the name in the address, a leader whose last position and time the others follow,
// and play, pause and position passed on to the group's other clients with the senderID.
package standin

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class SyncServer private constructor(address: InetSocketAddress) : WebSocketServer(address) {

    private class Client(val id: String, val name: String, val group: Group)

    /** A room's viewers; the leader's last position and the (server) time it was taken at. */
    private class Group {
        val clients = LinkedHashMap<WebSocket, Client>()
        var leader: Client? = null
        var position = 0L
        var time = 0L
    }

    private val groups = HashMap<String, Group>()
    private val bound = CountDownLatch(1)

    override fun onStart() = bound.countDown()

    override fun onError(conn: WebSocket?, ex: Exception) {
        // without a connection the server itself failed
        if (conn == null) bound.countDown()
    }

    @Synchronized
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val address = URI(handshake.resourceDescriptor)
        val grant = Tokens.grant(StandIns.query(address, "jwt"))
        if (grant == null || grant.host != StandIns.syncServer) {
            conn.close(CloseFrame.POLICY_VALIDATION, "token not issued for this server")
            return
        }
        val group = groups.getOrPut(grant.room) { Group() }
        val client = Client(UUID.randomUUID().toString(), StandIns.query(address, "name").orEmpty(), group)
        group.clients[conn] = client
        conn.setAttachment(client)
        conn.send(message("frequency", JSONObject().put("id", client.id).put("name", client.name).put("seconds", SECONDS)))
        sendClientList(group)
    }

    @Synchronized
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        val client = conn.getAttachment<Client>() ?: return
        client.group.clients.remove(conn)
        if (client.group.leader == client) client.group.leader = null
        sendClientList(client.group)
    }

    @Synchronized
    override fun onMessage(conn: WebSocket, text: String) {
        val client = conn.getAttachment<Client>() ?: return
        val group = client.group
        val json = JSONObject(text)
        val data = json.optJSONObject("data") ?: JSONObject()
        val now = System.currentTimeMillis()
        when (val type = json.optString("type")) {
            "timestamp" -> conn.send(message(type, JSONObject().put("timestamp", now)))
            "synchronize" -> {
                // With no leader, or one whose report is older than two periods or came before a
                // group command, the sender leads.
                if (group.leader == null || now - group.time > 2000L * SECONDS) group.leader = client
                if (group.leader == client) {
                    group.position = data.getLong("position")
                    group.time = data.getLong("timestamp")
                }
                conn.send(message(type, JSONObject().put("timestamp", group.time).put("position", group.position).put("leader", group.leader == client)))
            }
            "sync_group_play", "sync_group_pause", "set_group_position" -> {
                group.time = 0L
                val out = message(type, data.put("senderID", client.id))
                group.clients.keys.filter { it != conn }.forEach { it.send(out) }
            }
        }
    }

    private fun sendClientList(group: Group) {
        val list = JSONArray()
        group.clients.values.forEach { list.put(JSONObject().put("id", it.id).put("name", it.name)) }
        val out = message("client_list", JSONObject().put("clientList", list))
        group.clients.keys.forEach { it.send(out) }
    }

    private fun message(type: String, data: JSONObject) = JSONObject().put("type", type).put("data", data).toString()

    companion object {
        /** How often the clients synchronise. */
        const val SECONDS = 1

        fun start() {
            val server = SyncServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            server.start()
            server.bound.await(10, TimeUnit.SECONDS)
            if (!StandIns.secure(StandIns.syncServer, server.port)) server.stop()
        }
    }
}
