/*
 * Wraps one WebRTC PeerConnection for a given connection id and acts as its connection and SDP
 * observer, while subclasses supply how SDP and ICE candidates are sent and how the peer is
 * released. Locally gathered candidates go straight to sendIceCandidate, and remote candidates are
 * queued on the executor before being applied. A stored pendingSdp is held until ICE reports
 * CONNECTED and is then sent once. StatsTask, when scheduled on statsTimer, turns stats reports
 * into JSON for statsListener, and the timer is cancelled when the connection closes.
 */
package app.rtc.call

import app.webrtc.stats.RtcStatsMapper
import app.webrtc.stats.StatsData
import com.wt.sdk.data.participant.ParticipantType
import com.wt.sdk.params.MediaConfiguration
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Subclasses must implement release, sendSdp and sendIceCandidate; the remaining open hooks
 * default to doing nothing.
 */
abstract class BasePeer(val connectionId: String, val executor: ExecutorService) :
    PeerConnection.Observer, SdpObserver {

    var statsListener: StatsListener? = null
    var peerConnection: PeerConnection? = null
    var videoTrack: VideoTrack? = null
    var audioTrack: AudioTrack? = null
    var participantType: ParticipantType = ParticipantType.FULL_PARTICIPANT

    /**
     * An SDP stored here is sent by onIceConnectionChange when ICE reaches CONNECTED and is then
     * reset, so each stored value goes out at most once.
     */
    var pendingSdp = ""

    fun getRemoteVideoTrack(): VideoTrack? {
        // Takes the first transceiver whose receiver track is a VideoTrack, so the cast below
        // cannot fail; it returns null when there is no connection or no such transceiver.
        val mediaTrack = peerConnection?.transceivers?.find { it.receiver.track() is VideoTrack }?.receiver?.track()
        return if (mediaTrack != null) mediaTrack as VideoTrack else null
    }

    fun getRemoteAudioTrack(): AudioTrack? {
        // Same lookup as for video, matching the first AudioTrack receiver instead.
        val mediaTrack = peerConnection?.transceivers?.find { it.receiver.track() is AudioTrack }?.receiver?.track()
        return if (mediaTrack != null) mediaTrack as AudioTrack else null
    }

    /**
     * Remote candidates are applied on the executor's thread rather than the caller's; if
     * peerConnection is null when the task runs, the candidate is dropped.
     */
    fun scheduleIceCandidate(candidate: IceCandidate) {
        executor.execute { addIceCandidate(candidate) }
    }

    private fun addIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    override fun onCreateSuccess(sdp: SessionDescription) {
    }

    override fun onCreateFailure(error: String) {
        // TODO you should log error
    }

    override fun onSetSuccess() {
    }

    override fun onSetFailure(error: String) {
        // Todo: you shold log error.
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        newState.toString()
        // TODO: log state change
    }

    /**
     * Of all these states, only CONNECTED changes anything, by flushing pendingSdp through the
     * subclass's sendSdp.
     */
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        when (newState) {
            PeerConnection.IceConnectionState.NEW ->  "ICE connection NEW. connectionId=$connectionId"
            PeerConnection.IceConnectionState.CHECKING ->  "ICE connection CHECKING. connectionId=$connectionId"
            PeerConnection.IceConnectionState.CONNECTED -> {
                "ICE connection CONNECTED. connectionId=$connectionId"
                if (pendingSdp.isNotEmpty()) {
                    // Sends first and clears afterwards, so if sendSdp throws, the SDP stays
                    // stored for the next CONNECTED event.
                    sendSdp(pendingSdp)
                    pendingSdp = ""
                }
            }
            PeerConnection.IceConnectionState.COMPLETED -> "ICE connection COMPLETED. connectionId=$connectionId"
            PeerConnection.IceConnectionState.FAILED -> "ICE connection failed. connectionId=$connectionId"
            PeerConnection.IceConnectionState.DISCONNECTED -> "ICE connection DISCONNECTED. connectionId=$connectionId"
            PeerConnection.IceConnectionState.CLOSED -> "ICE connection CLOSED. connectionId=$connectionId"
            else -> {}
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        "id=$connectionId receiving=$receiving"
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        "id=$connectionId newState=$newState"
    }

    /**
     * Every candidate the connection gathers, including a null one, is handed to the subclass to
     * send.
     */
    override fun onIceCandidate(candidate: IceCandidate?) { sendIceCandidate(candidate) }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
    }

    override fun onAddStream(stream: MediaStream) { /* do nothing */ }

    override fun onRemoveStream(stream: MediaStream) { /* do nothing */ }

    override fun onDataChannel(channel: DataChannel?) { /* do nothing */ }

    override fun onRenegotiationNeeded() { /* do nothing */ }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) { /* do nothing */ }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        // Calls the observer interface's default implementation before the state handling below.
        super.onConnectionChange(newState)
        when (newState) {
            PeerConnection.PeerConnectionState.NEW -> {
                "Peer $connectionId connection state ->$newState"
            }
            PeerConnection.PeerConnectionState.CONNECTING ->  {
                "Peer $connectionId connection state ->$newState"
            }
            PeerConnection.PeerConnectionState.CONNECTED ->  {
                "Peer $connectionId connection state ->$newState"
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                "Peer $connectionId connection state ->$newState"
            }
            PeerConnection.PeerConnectionState.FAILED ->  "Peer $connectionId connection state ->$newState"
            PeerConnection.PeerConnectionState.CLOSED -> {
                "Peer $connectionId connection state ->$newState"
                // Cancelling and nulling the timer on CLOSED stops further stats polling and lets
                // a new timer be assigned later.
                if (statsTimer != null) {
                    statsTimer?.cancel()
                    statsTimer = null
                }
            }
            else -> {}
        }
    }

    var statsTimer:Timer? = null
    /**
     * An inner class, so it reads the enclosing peer's peerConnection, connectionId and
     * statsListener each time it runs.
     */
    inner class StatsTask : TimerTask() {
        override fun run() {
            try {
                // getStats is asynchronous, so parseReport runs later in the stats callback, not
                // inside this try block.
                peerConnection?.getStats { parseReport(it) }
            } catch (ex: Exception) {
                "stats error -> $ex"
                // Cancels only this task; statsTimer itself is left running.
                cancel()
            }
        }
        /**
         * Builds one CallStats from every entry of the report, turns it into JSON, and passes the
         * JSON to statsListener; a null or empty report yields no callback.
         */
        fun parseReport(report: RTCStatsReport?) {
                    val statsMap = report?.statsMap
                    if (statsMap != null) {
                        var rtcCallStats: StatsData? = null
                        val parser = RtcStatsMapper()
                        val data = statsMap.values.toTypedArray()
                        val callStats = RtcStatsMapper.CallStats()
                        if (data.isNotEmpty()) {
                            try {
                                // entries are walked from the last to the first
                                for (i in data.size - 1 downTo 0) {
                                    val stats = data[i]
                                    // Types not matched here are skipped; candidate-pair results
                                    // are stored by stats id, so a repeated id replaces the
                                    // earlier entry.
                                    when (stats.type) {
                                        "inbound-rtp" -> parser.parseInbound(callStats, stats)
                                        "outbound-rtp" -> parser.parseOutbound(callStats, stats)
                                        "remote-inbound-rtp" -> parser.parseRemoteInbound(callStats, stats)
                                        "track" -> parser.parseTrack(callStats, stats)
                                        "transport" -> parser.parseTransport(stats)
                                        "candidate-pair" ->
                                            callStats.candidatePairs[stats.id] = parser.parseCandidatePair(stats)
                                    }
                                }
                                // ParticipantPeer uses computeQos, and other subclasses use
                                // computeQosWithId with a flag that is true when the parser has
                                // collected more than two tracks, for example three tracks gives
                                // true.
                                val jsonStats = if (this@BasePeer is ParticipantPeer) {
                                    parser.computeQos(callStats)
                                } else {
                                    parser.computeQosWithId(callStats, connectionId, (parser.tracks.size > 2))
                                }
                                rtcCallStats = StatsData(false, jsonStats)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        if (null != rtcCallStats) {
                            statsListener?.onStatsReport(rtcCallStats.jsonStats)
                        }
                    }
                }
    }

    /**
     * Overridable hooks with empty defaults; nothing in this class calls them.
     */
    open fun restartNegotiation() {}
    open fun onSdpOffer(sdpOffer:String) {}
    open fun onSdpAnswer(sdpAnswer:String) {}
    open fun onLocalSdp(sdp:String) {}
    open fun onParticipantTypeSet(participantType: ParticipantType) {}
    open fun onPeerCreated() {}
    open fun onPeerReset() {}
    open fun onIceReceivingChanged(receiving: Boolean) {}
    open fun onRemoteParticipantType(participantType: ParticipantType) {}
    open fun onMediaStateChanged(mediaType: MediaConfiguration.MediaType, mediaState: MediaConfiguration.MediaState) {}

    abstract fun release()
    abstract fun sendSdp(sdp: String)
    abstract fun sendIceCandidate(candidate: IceCandidate?)

    /**
     * Going from A_BROADCASTER to AV_BROADCASTER adds the local video track, while going from
     * AV_BROADCASTER or FULL_PARTICIPANT to A_BROADCASTER removes a video sender; all other pairs
     * leave senders untouched. In every case the new type is stored afterwards.
     */
    open fun updateParticipantType(newType: ParticipantType) {
        when (participantType){
            ParticipantType.A_BROADCASTER ->
                if (newType == ParticipantType.AV_BROADCASTER) {
                    addLocalVideoTrack()
                }
            ParticipantType.AV_BROADCASTER ->
                when (newType) {
                    ParticipantType.A_BROADCASTER -> removeSendersOfKind("video")
                    else -> { }
                }
            ParticipantType.FULL_PARTICIPANT ->
                when (newType) {
                    ParticipantType.A_BROADCASTER ->
                        removeSendersOfKind("video")
                    else -> { }
                }
            else -> { }
        }
        participantType = newType
    }

    fun addLocalVideoTrack() {
        try {
            // Does nothing when videoTrack or peerConnection is null, and any exception from
            // addTrack is printed and swallowed.
            videoTrack?.let { peerConnection?.addTrack(it) }
        } catch (e: Exception) {e.printStackTrace()}
    }

    fun removeSendersOfKind(mediaKind: String) {
        try {
            // Only the first sender whose track kind matches is removed, so with two video senders
            // one would remain; senders with no track never match.
            val rtpSender = peerConnection?.senders?.find { it?.track()?.kind() == mediaKind }
            rtpSender?.let { peerConnection?.removeTrack(it) }
        } catch (e: Exception) {e.printStackTrace()}
    }


}
