/*
 * Runs several SyncSdk clients in one room on StandIns.syncServer. Each is backed by a simulated
 * player that reports its position from a start point, the elapsed wall time and a rate, and
 * records every callback the SDK makes. Creating a Player builds its SDK, starts syncing at once
 * and registers the player, so that @After stops every one. The cases check how group pause, play
 * and seek are relayed, how late joiners catch up by a rate change or a seek, and the client list
 * after one client leaves.
 */
package com.wtsync.sdk

import com.wtsync.sdk.data.SyncClient
import com.wtsync.sdk.data.SyncInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandIns
import standin.Tokens
import java.util.UUID
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SyncSdkTest {
    /**
     * A fresh random room for each test instance keeps the clients of other cases out.
     */
    private val room = UUID.randomUUID().toString()
    /**
     * The common time base: every player starts counting from this instant.
     */
    private val started = System.currentTimeMillis()
    private val players = ArrayList<Player>()

    /** A room screen's player: plays from 100 s less [behind], at the rate that the SDK sets. */
    private inner class Player(name: String, behind: Long = 0) : SyncListener {
        // With behind 1000 a player starts at 99 000 ms while a player with no lag starts at 100
        // 000 ms at the same instant.
        var from = 100_000L - behind
        var at = started
        var rate = 1f
        var reads = 0
        var clients = listOf<SyncClient>()
        val rates = ArrayList<Float>()
        val infos = ArrayList<SyncInfo>()
        val calls = ArrayList<String>()
        // sdk is declared after the lists it fills, so callbacks from startSync find them already
        // set.
        val sdk = SyncSdk.SyncSdkBuilder().accessToken(Tokens.issue(room, StandIns.syncServer)).name(name).syncListener(this)
            .build(RuntimeEnvironment.getApplication()).apply { startSync() }

        init { players += this }

        // Linear extrapolation: from 99 000 at rate 1.1 with 500 ms elapsed, the position is 99
        // 000 + 550 = 99 550.
        fun position() = from + ((System.currentTimeMillis() - at) * rate).toLong()
        // single throws when no client, or more than one, has that name.
        fun id(name: String) = clients.single { it.name == name }.id

        override fun onGetPlayerPosition() = position().also { reads++ }
        override fun onGetPlaybackRate() = rate
        override fun onSetPlaybackRate(rate: Float) {
            // The position reached so far is folded into from before the rate changes, so the time
            // already played keeps the old rate.
            from = position()
            at = System.currentTimeMillis()
            this.rate = rate
            rates += rate
        }
        override fun onPlaybackFromPosition(position: Long) {
            from = position
            at = System.currentTimeMillis()
            calls += "seek to"
        }
        override fun onSyncInfo(syncInfo: SyncInfo) { infos += syncInfo }
        override fun onClientList(syncClientList: List<SyncClient>) { clients = syncClientList }
        override fun onSyncGroupPlay(clientId: String) { calls += "play $clientId" }
        override fun onSyncGroupPause(clientId: String) { calls += "pause $clientId" }
        override fun onSyncGroupSeek(clientId: String, position: Long) {
            calls += "seek $clientId $position"
            // The seek is confirmed back to the SDK with the same position.
            sdk.groupSeekSuccess(position)
        }
        override fun onSyncDisconnected() { calls += "disconnected" }
    }

    /**
     * Waits up to 15 s, idling the main looper before each 10 ms sleep so that callbacks posted to
     * it are delivered.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun pair(): Pair<Player, Player> {
        val ann = Player("Ann Lee")
        val bob = Player("Bob")
        // Both players must list two clients before the pair is used, so each knows the other's
        // id.
        await { ann.clients.size == 2 && bob.clients.size == 2 }
        return ann to bob
    }

    @Before
    fun startServer() = StandIns.start()

    @After
    fun stop() = players.forEach { it.sdk.stopSync() }

    @Test
    fun pauseAndPlayReachTheOtherWithTheSendersId() {
        val (ann, bob) = pair()
        ann.sdk.groupPause()
        await { "pause ${bob.id("Ann Lee")}" in bob.calls }
        ann.sdk.groupPlay()
        await { "play ${bob.id("Ann Lee")}" in bob.calls }
        // Ann's own pause and play are not echoed back to her listener.
        assertEquals(listOf<String>(), ann.calls)
    }

    @Test
    fun seekReachesTheOtherWithThePosition() {
        val (ann, bob) = pair()
        ann.sdk.groupSeek(42_000)
        await { "seek ${bob.id("Ann Lee")} 42000" in bob.calls }
    }

    @Test
    fun viewersBehindTheLeaderCatchUp() {
        val ann = Player("Ann Lee")
        await { ann.reads >= 2 } // her position is reported and answered: she leads
        val bob = Player("Bob", 1000)
        val cy = Player("Cy", 10_000)
        // Bob, 1 s behind, is expected to catch up by a faster rate and then return to 1, and Cy,
        // 10 s behind, by a seek.
        await { bob.rates.size > 1 && bob.rates.last() == 1f && "seek to" in cy.calls }
        assertTrue(bob.rates.first() > 1f)
        // Bob's first reported delta must match his 1000 ms lag within 200 ms either way.
        assertTrue(bob.infos.first().delta in 800L..1200L)
        assertTrue(bob.infos.first().accuracy in 50f..80f)
        // After catching up, both followers are within 200 ms of Ann, while Ann, the leader, never
        // had her rate set.
        assertTrue(abs(bob.position() - ann.position()) < 200)
        assertTrue(abs(cy.position() - ann.position()) < 200)
        assertEquals(listOf<Float>(), ann.rates)
    }

    @Test
    fun clientListNamesBothAndStopDisconnects() {
        val (ann, bob) = pair()
        assertEquals(listOf("Ann Lee", "Bob"), bob.clients.map { it.name }.sorted())
        // Stopping Bob must reach his own listener as a disconnect and shrink Ann's list to one
        // client.
        bob.sdk.stopSync()
        await { "disconnected" in bob.calls && ann.clients.size == 1 }
        assertEquals("Ann Lee", ann.clients.single().name)
    }
}
