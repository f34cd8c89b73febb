/*
 * Drives SyncSocketClient through its WebSocket callbacks, with a direct executor service that
 * runs submitted tasks on the calling thread, and records every SyncSocketListener call in order
 * to check message parsing, error reporting and reconnecting.
 */
package app.sync

import app.frequency.Frequency
import app.frequency.SyncTimestamp
import app.headers.ValueSource
import com.google.common.util.concurrent.MoreExecutors
import com.wtsync.sdk.data.SyncClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SyncSocketClientTest {
    /**
     * Each listener call appends one entry: a string naming the event, or the parsed object
     * itself.
     */
    private val calls = ArrayList<Any?>()
    private val client = SyncSocketClient(URI("wss://127.0.0.1:1/ws"), object : SyncSocketListener {
        override fun onClose(code: Int, reason: String?, remote: Boolean) { calls += "close $code" }
        override fun onClientListResponse(clients: List<SyncClient>) { calls.add(clients) }
        override fun onError(exception: Exception?) { calls += "error" }
        override fun onFrequencyResponse(frequency: Frequency) { calls += frequency }
        override fun onOpen(openInfo: ValueSource?) { calls += "open" }
        override fun onReconnecting() { calls += "reconnecting" }
        override fun onSyncGroupPause(group: String?) { calls += "pause $group" }
        override fun onSyncGroupPlay(group: String?) { calls += "play $group" }
        override fun onSyncGroupPosition(group: String?, position: Long?) { calls += "position $group $position" }
        override fun onSyncTimestampResponse(timestamp: Long) { calls += timestamp }
        override fun onSynchronizeResponse(syncTimestamp: SyncTimestamp) { calls += syncTimestamp }
    }, MoreExecutors.newDirectExecutorService())

    @Test
    fun messagesAreReadByTypeOnceOpen() {
        // Sent before onOpen, this message gives no listener call, so the expected list starts
        // with open.
        client.onMessage("""{"type":"sync_group_play","data":{"senderID":"a"}}""")
        client.onOpen(null as ValueSource?)
        // A timestamp given as a string and leader given as TRUE are still read, giving
        // SyncTimestamp(5, 7, true); the next message, with no leader, gives false.
        client.onMessage("""{"type":"synchronize","data":{"timestamp":"5","position":7,"leader":"TRUE"}}""")
        client.onMessage("""{"type":"synchronize","data":{"timestamp":5,"position":7}}""")
        client.onMessage("""{"type":"client_list","data":{"clientList":[{"id":"1","name":"Ann"},{"id":"2"}]}}""")
        client.onMessage("""{"type":"client_list","data":{"clientList":[]}}""")
        // Seconds given as the string 3 still yield a Frequency of 3 seconds.
        client.onMessage("""{"type":"frequency","data":{"id":"f","name":"n","seconds":"3"}}""")
        client.onMessage("""{"type":"set_group_position","data":{"senderID":"a","position":12}}""")
        // A null sender and a non-numeric position still reach the listener, both as null.
        client.onMessage("""{"type":"set_group_position","data":{"senderID":null,"position":"x"}}""")
        client.onMessage("""{"type":"timestamp","data":{"timestamp":"9"}}""")
        // A negative timestamp string is reported as 0.
        client.onMessage("""{"type":"timestamp","data":{"timestamp":"-9"}}""")
        client.onMessage("""{"type":"sync_group_pause","data":{"senderID":"a"}}""")
        // An unknown type calls nothing.
        client.onMessage("""{"type":"other","data":{}}""")
        assertEquals(listOf("open", SyncTimestamp(5, 7, true), SyncTimestamp(5, 7, false),
            listOf(SyncClient("1", "Ann"), SyncClient("2", "")), listOf<SyncClient>(), Frequency("f", "n", 3),
            "position a 12", "position null null", 9L, 0L, "pause a"), calls)
    }

    @Test
    fun errorsAreReportedOnceAndBrokenConnectionsReconnect() {
        client.onOpen(null as ValueSource?)
        // The second error adds nothing here, but an error after the close below is reported
        // again.
        client.onError(Exception())
        client.onError(Exception())
        // This play message, sent after the errors, gives no call.
        client.onMessage("""{"type":"sync_group_play","data":{"senderID":"a"}}""")
        // Codes 1006 and -1 each give reconnecting rather than close, whatever the remote flag;
        // 1000 gives close 1000.
        client.onClose(1006, "", true)
        client.onClose(-1, "", false)
        client.onClose(1000, "", true)
        client.onError(Exception())
        assertEquals(listOf("open", "error", "reconnecting", "reconnecting", "close 1000", "error"), calls)
    }
}
