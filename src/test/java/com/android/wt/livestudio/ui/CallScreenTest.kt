package com.android.wt.livestudio.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.android.wt.livestudio.R
import com.wt.sdk.SessionReconnectListener
import com.wt.sdk.data.participant.Participant
import connectivity.ConnectivityReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import participant.ParticipantDetails
import standin.CallServer
import standin.StandIns
import standin.Tokens
import java.time.Duration

/**
 * The call as the room screen joins it (onWTTokenReceived), against the call server's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    /**
     * Gives each test its own room, "room-<seed>", so participants from other tests never show up
     * in its lists.
     */
    private val seed = System.nanoTime()
    private val rooms = mutableListOf<ActivityController<FirstLiveStudioActivity>>()

    @Before
    fun start() = StandIns.start()

    /**
     * runCatching keeps one failing pause, e.g. of a screen a test has already paused, from
     * failing the teardown or skipping the others.
     */
    @After
    fun leave() = rooms.forEach { runCatching { it.pause() } }

    /** A room screen in the start state that gets its call token straight from the issuer, for a room of this test's own. */
    private fun room(name: String, token: String? = Tokens.issue("room-$seed", StandIns.callServer), state: Int = 0): ActivityController<FirstLiveStudioActivity> {
        // The state goes in under session_state_key; 0 is the start state.
        val intent = Intent().putExtra("display_name_code", name).putExtra("video_url", "http://127.0.0.1:9/none.m3u8").putExtra("session_state_key", state)
        // With token null, onWTTokenReceived is never called and the screen is left to get its
        // token itself.
        return Robolectric.buildActivity(FirstLiveStudioActivity::class.java, intent).setup().also { rooms.add(it); token?.let(it.get()::onWTTokenReceived) }
    }

    /**
     * Each round sleeps 20 ms of real time and moves the looper's clock 20 ms, so delayed
     * main-thread tasks run too.
     */
    private fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException with "timed out" once the deadline has passed and
            // the condition still fails.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The tiles as the adapter binds them. */
    private fun tiles(activity: Activity): List<ParticipantsAdapter.ParticipantViewHolder> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_participants)
        val adapter = recycler.adapter as ParticipantsAdapter
        // A holder is created and bound for every item, so the list follows the adapter's order,
        // e.g. ["Bob", "Ann"] on Bob's screen.
        return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, i) } }
    }

    private fun names(activity: Activity) = tiles(activity).map { it.name.text.toString() }

    /**
     * Yields "" while the banner is not visible, so text left from an earlier state never matches.
     */
    private fun banner(activity: FirstLiveStudioActivity) =
        activity.findViewById<AppCompatTextView>(R.id.txt_connection_state).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /**
     * Ann joins first and is waited for before Bob joins; each screen lists its own tile first,
     * then the other.
     */
    private fun joined(): Pair<FirstLiveStudioActivity, FirstLiveStudioActivity> {
        val ann = room("Ann").get()
        waitFor { names(ann) == listOf("Ann") }
        val bob = room("Bob").get()
        waitFor { names(bob) == listOf("Bob", "Ann") && names(ann) == listOf("Ann", "Bob") }
        return ann to bob
    }

    @Test
    fun twoJoinRoomOneAndSeeEachOther() {
        // room 1's token comes from the room service, and others may be in that room
        val ann = room("Ann $seed", token = null, state = 11).get()
        // State 11 is room 1, whose participants may include others, so the check below asks only
        // that the own tile is first and the other is present.
        val bob = room("Bob $seed", token = null, state = 11).get()
        waitFor {
            names(ann).let { it.firstOrNull() == "Ann $seed" && "Bob $seed" in it } && names(bob).let { it.firstOrNull() == "Bob $seed" && "Ann $seed" in it }
        }
    }

    @Test
    fun micOffAndOnShowsOnTheOthersTile() {
        val (ann, bob) = joined()
        // On Bob's screen, tile 1 is Ann's.
        fun bobsMicForAnn() = shadowOf(tiles(bob)[1].mic.background).createdFromResId
        // Ann clicks the mic on her own tile, index 0 on her screen.
        tiles(ann)[0].mic.performClick()
        waitFor { bobsMicForAnn() == R.drawable.ic_mic_off }
        tiles(ann)[0].mic.performClick()
        waitFor { bobsMicForAnn() == R.drawable.ic_mic_on }
    }

    @Test
    fun leavingRemovesTheTile() {
        val ann = room("Ann")
        waitFor { names(ann.get()) == listOf("Ann") }
        val bob = room("Bob").get()
        waitFor { names(bob) == listOf("Bob", "Ann") }
        // Pausing Ann's screen makes her leave the call, which must remove her tile on Bob's side.
        ann.pause()
        waitFor { names(bob) == listOf("Bob") }
    }

    @Test
    fun tokenNotIssuedShowsTheErrorAndTearsDown() {
        // Appending "forged" gives a token the issuer never issued, which the screen must reject.
        room("Eve", Tokens.issue("room-$seed", StandIns.callServer) + "forged")
        waitFor { ShadowToast.showedToast("The token was not issued for this server") }
        // Teardown shows as no ConnectivityReceiver being registered any more.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.broadcastReceiver is ConnectivityReceiver } }
    }

    @Test
    fun lostSocketComesBack() {
        val (ann, bob) = joined()
        CallServer.drop("room-$seed", "Ann")
        // Ann's screen shows the loss in its banner and Bob's screen marks Ann's tile with the
        // connection-state view.
        waitFor { banner(ann) == "Connection lost" && tiles(bob)[1].connectionState.visibility == View.VISIBLE }
        // the network is back
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The connectivity broadcast stands for the network coming back, which triggers the
        // reconnect.
        waitFor { banner(ann) == "Connection resumed" }
        // After the rejoin both lists are in the first join's order again, and Ann's tile on Bob's
        // side no longer shows the connection state.
        waitFor { names(ann) == listOf("Ann", "Bob") && names(bob) == listOf("Bob", "Ann") && tiles(bob)[1].connectionState.visibility == View.GONE }
    }

    @Test
    fun twoLostParticipantsWaitOnOneThreadAndOneReturnKeepsTheOthersRemoval() {
        // Live threads with the reconnect thread's name; comparing a snapshot before and after a
        // screen starts shows the threads it added.
        fun threads() = Thread.getAllStackTraces().keys.filter { it.name == "MainActivityReconnectThread" }.toSet()
        val screens = listOf(FirstLiveStudioActivity::class.java, SecondLiveStudioActivity::class.java, ThirdLiveStudioActivity::class.java).map { screen ->
            val before = threads()
            // No token is given; the two participants are added straight to the adapter with no
            // peer, so no call is involved.
            val controller = Robolectric.buildActivity(screen, Intent().putExtra("video_url", "http://127.0.0.1:9/none.m3u8")).setup()
            val adapter = controller.get().findViewById<RecyclerView>(R.id.recycler_participants).adapter as ParticipantsAdapter
            listOf("a", "b").forEach { adapter.addRemoteParticipant(Participant(ParticipantDetails().apply { id = it; name = it }, null)) }
            (controller.get() as SessionReconnectListener).run { onRemoteConnectionLost("a"); onRemoteConnectionLost("b") }
            // Two losses in the same screen must start exactly one reconnect thread.
            assertEquals(1, (threads() - before).size)
            // a comes back, both calls under its old id as Session makes them
            (controller.get() as SessionReconnectListener).run { onParticipantReconnecting("a"); onParticipantReconnected("a2", "a") }
            // Each screen class yields its controller, so all three are waited on together below.
            controller
        }
        // b, who stays away, still goes after 15 s, and a keeps the tile
        waitFor(20000) { screens.all { names(it.get()) == listOf("a") } }
        // Each screen is taken through pause, stop and destroy.
        screens.forEach { it.pause().stop().destroy() }
    }

    @Test
    fun lostParticipantThatDoesNotComeBackGoesAfter15s() {
        val (ann, bob) = joined()
        // Taken just before the drop, so the elapsed time covers the whole wait for the removal.
        val lost = System.currentTimeMillis()
        CallServer.drop("room-$seed", "Ann")
        waitFor { tiles(bob)[1].connectionState.visibility == View.VISIBLE }
        // rooms[0] is Ann's controller, since joined builds hers first; pausing it keeps her from
        // coming back.
        rooms[0].pause()
        waitFor(20000) { names(bob) == listOf("Bob") }
        // At least 14 s must have passed, so a removal well before the 15 s wait fails the test.
        assertTrue(System.currentTimeMillis() - lost >= 14000)
    }
}
