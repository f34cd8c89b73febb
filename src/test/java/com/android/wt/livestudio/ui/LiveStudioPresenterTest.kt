/*
 * Checks that LiveStudioPresenter.getSessionsCredentials answers its LiveStudioView with a call
 * token and then a sync token for the room, or with exactly one error. The view records every
 * callback as a prefixed string in calls. fetch idles the main looper until the expected count
 * arrives or 10 s pass, then waits 300 ms more and idles again, so a surplus callback would also
 * land in the list.
 */
package com.android.wt.livestudio.ui

import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandIns
import standin.TokenServices
import standin.Tokens

@RunWith(RobolectricTestRunner::class)
class LiveStudioPresenterTest {

    private val calls = mutableListOf<String>()
    private val view = object : LiveStudioView {
        override fun onWTTokenReceived(wtToken: String) { calls.add("wt:$wtToken") }
        override fun onSyncTokenReceived(syncToken: String) { calls.add("sync:$syncToken") }
        override fun onError(error: String) { calls.add("error:$error") }
    }
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() = StandIns.start()

    private fun fetch(stream: String, count: Int): List<String> {
        // Room "22" is the room the decoded grants are checked against below.
        LiveStudioPresenter(view, context).getSessionsCredentials(stream, "22")
        val deadline = System.currentTimeMillis() + 10000
        while (calls.size < count && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        return calls
    }

    @Test
    fun roomGetsCallTokenThenSyncTokenForThatRoom() {
        val (wt, sync) = fetch("http://127.0.0.1/stream.m3u8", 2)
        val call = Tokens.grant(wt.removePrefix("wt:"))!!
        assertEquals(listOf("22", StandIns.callServer, "http://127.0.0.1/stream.m3u8"), listOf(call.room, call.host, call.stream))
        val syncGrant = Tokens.grant(sync.removePrefix("sync:"))!!
        assertEquals(listOf("22", StandIns.syncServer), listOf(syncGrant.room, syncGrant.host))
    }

    @Test
    fun eachErrorStopsTheChainOnce() {
        // An empty stream address gets a 400 from the token service, and the chain stops after
        // that error.
        assertEquals(listOf("error:Response is not successful, error =400"), fetch("", 1))

        calls.clear()
        // With the token services stopped the connection fails; finally restarts them so later
        // tests have them.
        TokenServices.stop()
        try {
            val failure = fetch("http://127.0.0.1/stream.m3u8", 1)
            assertEquals(1, failure.size)
            assertTrue(failure[0], failure[0].startsWith("error:Failed to connect"))
        } finally {
            TokenServices.start()
        }

        calls.clear()
        // Without active network info the presenter reports the missing connection.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(listOf("error:Missing network connection!"), fetch("http://127.0.0.1/stream.m3u8", 1))
    }
}
