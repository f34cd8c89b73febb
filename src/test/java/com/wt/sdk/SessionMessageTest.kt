/*
 * Joins one room through the SDK Session and through a second raw WebSocket client, then checks
 * which of the second client's sendMessage calls reach the session listener as chat. Both connect
 * with tokens from Tokens.issue for the same room on StandIns.callServer after StandIns.start().
 * The session must report its local join before the sender joins and sends. Listener callbacks are
 * waited for while the main looper is idled, so that anything posted to it runs.
 */
package com.wt.sdk

import android.os.Looper
import com.wt.sdk.data.participant.Participant
import com.wt.sdk.params.MediaConfiguration
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import standin.Tokens
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SessionMessageTest {

    /**
     * Polls every 20 ms for up to 10 seconds, idling the Robolectric main looper each round; check
     * fails the test with "timed out" once the deadline has passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Another client of the room, as a web page would join it, that sends messages. */
    private class Sender(token: String) : WebSocketClient(URI("wss://${StandIns.callServer}/ws?jwt=$token")) {
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) {}
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) {}

        /**
         * Builds the JSON-RPC 2.0 request by string templating; params is inserted as it is, so it
         * must already be valid JSON.
         */
        fun call(id: Int, method: String, params: String) = send("""{"jsonrpc":"2.0","id":$id,"method":"$method","params":$params}""")
    }

    @Test
    fun chatMessageReachesTheOtherWithoutItsPrefix() {
        StandIns.start()
        // nanoTime gives each run its own room name, so no client from an earlier run is in it.
        val room = "chat-${System.nanoTime()}"
        var joined = false
        val received = mutableListOf<String>()
        val session = Session.SessionBuilder(object : SessionListener {
            override fun onLocalParticipantJoined(participant: Participant) { joined = true }
            override fun onRemoteParticipantJoined(participant: Participant) {}
            override fun onRemoteParticipantLeft(participantId: String) {}
            override fun onUpdateParticipant(participantId: String, participant: Participant) {}
            override fun onParticipantMediaStateChanged(participantId: String, mediaType: MediaConfiguration.MediaType, mediaState: MediaConfiguration.MediaState) {}
            override fun onMessageReceived(participantId: String, message: String) { received.add(message) }
        }).build(RuntimeEnvironment.getApplication())
        session.displayName = "Ann"
        session.connect(Tokens.issue(room, StandIns.callServer))
        waitFor { joined }

        val sender = Sender(Tokens.issue(room, StandIns.callServer))
        sender.connectBlocking()
        // The sender joins under its own name with request id 2 before sending anything.
        sender.call(2, "joinRoom", """{"name":"Cat"}""")
        // a bare prefix and a text without it are not chat
        for (message in listOf("chat_", "plain", "chat_hello")) sender.call(12, "sendMessage", """{"message":"$message"}""")
        // Waiting only for the first message and then asserting the whole list relies on the sends
        // being handled in order: "chat_hello" comes after the two that must be dropped.
        waitFor { received.isNotEmpty() }
        assertEquals(listOf("hello"), received)
        sender.close()
        session.disconnect()
    }
}
