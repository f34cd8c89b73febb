/*
 * Feeds hand-built WebRTC stats reports into a peer's StatsTask and checks two outputs: the
 * quality icons that ParticipantsAdapter binds to a participant's tile, and the JSON that reaches
 * the peer's StatsListener. Each check first clears QualityScorer's shared lists, then parses a
 * baseline report with zero counters and then one with the losses and round-trip time under test.
 * The tile test idles the main looper after parsing so the icon updates posted there are applied
 * before the backgrounds are read.
 */
package com.android.wt.livestudio.ui

import android.os.Looper
import android.widget.FrameLayout
import app.rtc.call.AnsweringPeer
import app.rtc.call.BasePeer
import app.rtc.call.OfferingPeer
import app.rtc.call.ParticipantPeer
import app.rtc.call.StatsListener
import com.wt.sdk.data.participant.Participant
import java.math.BigInteger
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import participant.ParticipantDetails
import quality.DoubleList
import quality.QualityScorer
import quality.RecordList

@RunWith(RobolectricTestRunner::class)
class CallQualityIconsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Returns one report entry keyed by its id, with timestamp 0, so several can be spread into a
     * single map.
     */
    private fun stats(type: String, id: String, vararg members: Pair<String, Any>) = id to RTCStats(0, type, id, mapOf(*members))

    // What a peer connection reports: counters since the call began, times in seconds.
    private fun report(lost: Int, total: Long, rtt: Double, remoteLost: Int = lost, screen: Boolean = false) = RTCStatsReport(0, linkedMapOf(
        stats("transport", "T", "bytesSent" to BigInteger.valueOf(total * 900), "dtlsState" to "connected"),
        stats("candidate-pair", "CP", "nominated" to true, "currentRoundTripTime" to rtt),
        stats("track", "TA", "kind" to "audio", "trackIdentifier" to "mic0", "ended" to false),
        stats("track", "TV", "kind" to "video", "trackIdentifier" to "cam0", "frameWidth" to 640L),
        stats("outbound-rtp", "OV", "kind" to "video", "packetsSent" to total - remoteLost, "ssrc" to 7L, "trackIdentifier" to "cam0"),
        *listOfNotNull(if (screen) stats("track", "TS", "kind" to "video", "trackIdentifier" to "screen0") else null).toTypedArray(),
        *listOf("audio", "video").flatMap { kind -> listOf(
            stats("inbound-rtp", "I$kind", "kind" to kind, "packetsLost" to lost, "packetsReceived" to total - lost, "jitter" to 0.002),
            stats("remote-inbound-rtp", "R$kind", "kind" to kind, "packetsLost" to remoteLost, "roundTripTime" to rtt, "jitter" to 0.002))
        }.toTypedArray()))

    /**
     * Resolves the expected drawable by name, e.g. audio, disabled, "good" gives
     * ic_audio_off_mos_good; getIdentifier returns 0 when no such drawable exists, which would
     * fail the comparison.
     */
    private fun icon(kind: String, enabled: Boolean, grade: String) =
        context.resources.getIdentifier("ic_$kind${if (enabled) "" else "_off"}_mos_$grade", "drawable", context.packageName)

    /**
     * QualityScorer keeps these lists as assignable properties on a shared object, so without
     * fresh ones the records of an earlier report or test would feed the next grade.
     */
    private fun resetScorer() {
        QualityScorer.primaryStats = RecordList()
        QualityScorer.secondaryStats = RecordList()
        QualityScorer.primaryScores = DoubleList()
        QualityScorer.secondaryScores = DoubleList()
    }

    /**
     * Installs a listener that keeps only the last JSON it is given and parses each report with a
     * new StatsTask; the result is null when no report reached the listener.
     */
    private fun jsonFrom(peer: BasePeer, vararg reports: RTCStatsReport?): JSONObject? {
        var json: JSONObject? = null
        peer.statsListener = object : StatsListener {
            override fun onStatsReport(jsonStats: JSONObject?) { json = jsonStats }
        }
        reports.forEach { peer.StatsTask().parseReport(it) }
        return json
    }

    @Test
    fun peerStatsSetTheTileQualityIcons() {
        val peer = AnsweringPeer("remote1", Executors.newSingleThreadExecutor())
        val participant = Participant(ParticipantDetails(), peer)
        val adapter = ParticipantsAdapter(object : ParticipantsAdapter.SwitchCamCallback {
            override fun onSwitchCameraClicked() {}
        })
        // The tile is bound at position 0, with a FrameLayout standing in as the parent the holder
        // is created for.
        adapter.addRemoteParticipant(participant)
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)

        // lost of 100 packets, round-trip time
        val figures = mapOf("excellent" to Pair(0, 0.02), "good" to Pair(10, 0.05), "bad" to Pair(20, 0.3))
        // Audio and video are switched opposite ways on each pass, so every grade is checked once
        // with the _off icon for each kind.
        for (audioOn in listOf(true, false)) {
            participant.setAudioEnabled(audioOn)
            participant.setVideoEnabled(!audioOn)
            for ((grade, figure) in figures) {
                resetScorer()
                // Baseline report: nothing sent or lost yet, at the round-trip time of the grade
                // under test.
                peer.StatsTask().parseReport(report(0, 0, figure.second))
                // E.g. "good": 10 of 100 packets lost with a 0.05 s round-trip time; "bad": 20
                // lost at 0.3 s.
                peer.StatsTask().parseReport(report(figure.first, 100, figure.second))
                // The icon changes are applied on the main looper, so they must run before the
                // backgrounds are read.
                shadowOf(Looper.getMainLooper()).idle()
                // The grade is the assertion message, so a failure names the case.
                assertEquals(grade, icon("audio", audioOn, grade), shadowOf(holder.mic.background).createdFromResId)
                assertEquals(grade, icon("video", !audioOn, grade), shadowOf(holder.cam.background).createdFromResId)
            }
        }
    }

    @Test
    fun publisherScoresInboundLossOthersRemoteLossUnlessMoreThanTwoTracks() {
        val executor = Executors.newSingleThreadExecutor()
        // 20 of 100 packets lost on the way in, none on the way out
        fun check(peer: BasePeer, screen: Boolean, grade: String, connectionId: String) {
            resetScorer()
            // The second report loses 20 of 100 packets inbound and none remotely; screen adds a
            // third, screen-sharing track.
            val json = jsonFrom(peer, report(0, 0, 0.02), report(20, 100, 0.02, remoteLost = 0, screen = screen))!!
            assertEquals(listOf(grade, grade, connectionId),
                listOf(json.getString("audioQosMos"), json.getString("videoQosMos"), json.getString("connectionId")))
        }
        // The local ParticipantPeer is graded from inbound loss, so 20 % gives BAD, and its
        // connectionId is empty.
        check(ParticipantPeer("local", executor), false, "BAD", "")
        // An AnsweringPeer with two tracks is graded from remote loss, which is 0 here, so it is
        // EXCELLENT.
        check(AnsweringPeer("remote1", executor), false, "EXCELLENT", "remote1")
        // With the screen track there are three tracks, so the OfferingPeer is graded from inbound
        // loss again and gives BAD.
        check(OfferingPeer("remote2", executor), true, "BAD", "remote2")
    }

    @Test
    fun emptyOrMalformedReportsReachNoListener() {
        // packetsLost is a string here, where the parser receives a number elsewhere.
        val malformed = RTCStatsReport(0, mapOf(stats("inbound-rtp", "I", "kind" to "audio", "packetsLost" to "n/a")))
        // A null report, an empty one and the malformed one are all parsed; assertNull holds only
        // if none of them called the listener.
        assertNull(jsonFrom(AnsweringPeer("remote1", Executors.newSingleThreadExecutor()), null, RTCStatsReport(0, emptyMap()), malformed))
    }
}
