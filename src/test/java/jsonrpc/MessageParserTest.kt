/*
 * Checks that MessageParser turns serialized RequestMessage, NotificationMessage and response
 * strings into the matching payload types, and that malformed input throws JsonRpcParseException.
 * A second case pushes error responses through SessionClient.onMessage and collects what it
 * reports to SessionEvents.onError, showing how error codes become SessionError values.
 */
package jsonrpc

import app.sync.ConnectionState
import com.wt.sdk.SessionError
import com.wt.sdk.SessionEvents
import mivozo.NotificationMessage
import mivozo.RequestMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import session.SessionClient
import java.lang.reflect.Proxy
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MessageParserTest {
    @Test
    fun tellsRequestNotificationAndResponseApart() {
        // Named params end up in params with paramList null, and the numeric id stays 7.
        val named = MessageParser.parse(RequestMessage().apply { method = "joinRoom"; paramMap = mapOf("user" to "u1"); id = 7 }.toString()) as RequestPayload
        assertEquals(listOf("joinRoom", mapOf("user" to "u1"), null, 7), listOf(named.method, named.params, named.paramList, named.id))
        // Positional params end up in paramList with params null, and a string id stays a string.
        val positional = MessageParser.parse(RequestMessage().apply { method = "m"; paramList = listOf("a", 1); id = "x" }.toString()) as RequestPayload
        assertEquals(listOf(null, listOf("a", 1), "x"), listOf(positional.params, positional.paramList, positional.id))
        val note = MessageParser.parse(NotificationMessage().apply { method = "participantLeft"; params = mapOf("participantId" to "p") }.toString()) as NotificationPayload
        assertEquals(listOf("participantLeft", mapOf("participantId" to "p")), listOf(note.method, note.params))
        val response = MessageParser.parse("""{"jsonrpc":"2.0","id":2,"result":{"sessionId":"s"}}""") as ParsedJson
        assertTrue(response.isSuccess)
        assertEquals(listOf(2, mapOf("sessionId" to "s")), listOf(response.id, response.result))
        // A response with neither result nor error, a top-level array and truncated text must each
        // throw.
        for (bad in listOf("""{"jsonrpc":"2.0","id":1}""", "[1]", "{\"id\":1,")) {
            assertThrows(JsonRpcParseException::class.java) { MessageParser.parse(bad) }
        }
    }

    @Test
    fun errorResponseReachesSessionErrorConverter() {
        val errors = ArrayList<SessionError>()
        // A dynamic proxy implements every SessionEvents method: onError is recorded, and all the
        // others return null.
        val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SessionEvents::class.java)) { _, m, args ->
            if (m.name == "onError") errors.add(args[0] as SessionError); null
        } as SessionEvents
        val executor = Executors.newSingleThreadExecutor()
        val client = SessionClient(URI("ws://127.0.0.1:18453/"), events, executor)
        // No connection is opened to this address; the state is set by hand instead.
        client.state = ConnectionState.CONNECTED
        client.onMessage("""{"jsonrpc":"2.0","id":2,"error":{"code":102,"message":"no such user","data":{"u":"x"}}}""")
        client.onMessage("""{"jsonrpc":"2.0","id":3,"error":{"code":500,"message":"boom"}}""")
        // Shutting down and awaiting the executor lets any work SessionClient queued on it finish
        // before errors is read.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        // Code 102 with data keeps its message under its own label, while code 500 without data
        // becomes code 901 with the generic label and the message "Error data is empty."
        assertEquals("[SessionError(code=102, label=USER NOT FOUND ERROR, message=no such user), " +
            "SessionError(code=901, label=GENERIC CONNECTION ERROR, message=Error data is empty.)]", errors.toString())
    }
}
