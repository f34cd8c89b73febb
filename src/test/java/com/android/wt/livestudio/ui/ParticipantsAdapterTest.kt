/*
 * Checks how ParticipantsAdapter keeps its list of participant tiles: adding the local and remote
 * participants, updating, removing, marking reconnection and a lost connection, and applying media
 * states. Participants are built with only an id, a name and an old id. The results are read back
 * by creating and binding a fresh view holder for every position, so the asserts see what a
 * RecyclerView would draw rather than the adapter's own list.
 */
package com.android.wt.livestudio.ui

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.rtc.call.AnsweringPeer
import com.android.wt.livestudio.R
import com.wt.sdk.data.participant.Participant
import com.wt.sdk.params.MediaConfiguration.MediaState
import com.wt.sdk.params.MediaConfiguration.MediaType
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import participant.ParticipantDetails

@RunWith(RobolectricTestRunner::class)
class ParticipantsAdapterTest {

    /**
     * The callback does nothing; no case here clicks the switch-camera control.
     */
    private val adapter = ParticipantsAdapter(object : ParticipantsAdapter.SwitchCamCallback {
        override fun onSwitchCameraClicked() {}
    })

    private fun participant(id: String, name: String = id, oldId: String = "") =
        Participant(ParticipantDetails().apply { this.id = id; this.name = name; oldParticipantId = oldId }, null)

    /** Each tile as bound: its name, and a mark for the reconnection progress and the lost connection. */
    private fun tiles(): List<String> = (0 until adapter.itemCount).map { i ->
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        // Binding goes through the adapter's normal bind for position i, so "Ann~" means Ann's
        // tile with the progress visible and "Bob!" Bob's tile with the lost mark.
        adapter.bindViewHolder(holder, i)
        holder.name.text.toString() +
            (if (holder.layoutProgress.visibility == View.VISIBLE) "~" else "") +
            (if (holder.connectionState.visibility == View.VISIBLE) "!" else "")
    }

    @Test
    fun updateChangesAKnownTileAndAppendsAnUnknownOne() {
        adapter.addLocalParticipant(participant("me"))
        adapter.addRemoteParticipant(participant("a"))
        // "a" is updated to a new id and name in place, while the unknown "b" on the next line is
        // appended after it; the local tile stays first.
        adapter.updateParticipant("a", participant("a2", "Ann", oldId = "a"))
        adapter.updateParticipant("b", participant("b", "Bob"))
        assertEquals(listOf("me", "Ann", "Bob"), tiles())
        // the local tile is updated in place once the list has tiles
        adapter.addLocalParticipant(participant("me2", "Me"))
        assertEquals(listOf("Me", "Ann", "Bob"), tiles())
    }

    @Test
    fun updateReachesATileByItsOldId() {
        adapter.addRemoteParticipant(participant("a2", "Ann", oldId = "a"))
        // The update names "a", which is no tile's id but is the old id of the tile now called a2,
        // so that tile is found through oldParticipantId.
        adapter.updateParticipant("a", participant("a3", "Ann B", oldId = "a"))
        assertEquals(listOf("Ann B"), tiles())
    }

    @Test
    fun recycledTileTakesNoMoreStatsFromItsLastParticipant() {
        val peer = AnsweringPeer("remote1", Executors.newSingleThreadExecutor())
        adapter.addRemoteParticipant(Participant(ParticipantDetails(), peer))
        adapter.addRemoteParticipant(participant("b", "Bob"))
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.bindViewHolder(holder, 0)
        // Recycling must detach holder 0 from the peer's stats before the same holder is bound to
        // Bob, who has no peer.
        adapter.onViewRecycled(holder)
        adapter.bindViewHolder(holder, 1)
        // Both qualities are reported BAD after the rebind; if the holder still listened to this
        // peer, its mic background would no longer be ic_mic_on.
        peer.statsListener?.onStatsReport(JSONObject().put("audioQosMos", "BAD").put("videoQosMos", "BAD"))
        // Idling the main looper runs any UI update the stats listener posted before the
        // background is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_mic_on, shadowOf(holder.mic.background).createdFromResId)
    }

    @Test
    fun removeTakesTheFirstTileWithTheIdOnly() {
        adapter.addLocalParticipant(participant("me"))
        adapter.addRemoteParticipant(participant("a", "Ann"))
        adapter.addRemoteParticipant(participant("a", "Ann again"))
        // Both remote tiles have id "a", and only the first one goes; the unknown id leaves the
        // list unchanged.
        adapter.removeParticipant("a")
        adapter.removeParticipant("unknown")
        assertEquals(listOf("me", "Ann again"), tiles())
    }

    @Test
    fun progressReachesATileByItsIdOrItsOldIdAndLostByItsIdOnly() {
        adapter.addLocalParticipant(participant("me"))
        adapter.addRemoteParticipant(participant("a2", "Ann", oldId = "a"))
        adapter.addRemoteParticipant(participant("b", "Bob"))
        adapter.progressConnection("a", true)
        adapter.progressConnection("b", true)
        // Lost by "a" does not reach Ann, whose id is a2, so her tile keeps only the progress
        // mark.
        adapter.remoteParticipantConnectionLost("a")
        assertEquals(listOf("me", "Ann~", "Bob~"), tiles())
        adapter.progressConnection("b", false)
        // With progress off and the connection lost, Bob shows only the lost mark.
        adapter.remoteParticipantConnectionLost("b")
        assertEquals(listOf("me", "Ann~", "Bob!"), tiles())
    }

    @Test
    fun mediaStateOtherThanEnabledTurnsTheMediaOff() {
        val ann = participant("a", "Ann")
        adapter.addRemoteParticipant(ann)
        // DISABLED and null both switch the media off, and only ENABLED switches it back on; the
        // flags are written on the Participant passed in, which is why ann itself is checked.
        adapter.updateParticipantState("a", MediaType.AUDIO, MediaState.DISABLED)
        adapter.updateParticipantState("a", MediaType.VIDEO, null)
        assertEquals(listOf(false, false), listOf(ann.isAudioEnabled, ann.isVideoEnabled))
        adapter.updateParticipantState("a", MediaType.AUDIO, MediaState.ENABLED)
        assertEquals(true, ann.isAudioEnabled)
    }
}
