/*
 * Turns WebRTC stats reports into typed per-call objects, then feeds packet loss, packet counts
 * and round-trip time into QualityScorer to get audio and video scores returned as JSON. A caller
 * creates a CallStats and hands each report to the parse method for its type. Inbound, outbound
 * and remote-inbound reports fill one CallStats slot per kind, and a later report replaces an
 * earlier one. Track reports go into the mapper's own tracks map instead. computeQos or
 * computeQosWithId then reads those slots and counts any slot still null as zero, so parsing has
 * to happen before scoring.
 */
package app.webrtc.stats

import webrtc.stats.AudioTrackStats
import webrtc.stats.InBoundRtpAudio
import webrtc.stats.InBoundRtpVideo
import webrtc.stats.OutBoundRtpVideo
import webrtc.stats.RemoteInboundRtpAudio
import webrtc.stats.RemoteInboundRtpVideo
import webrtc.stats.TrackStatsBase
import webrtc.stats.VideoTrackStats
import org.json.JSONObject
import org.webrtc.RTCStats
import quality.QualityScorer
import quality.Stats

// Maps RTCStats reports to typed stats objects and computes QoS scores from them.
// Members that are not stored are still parsed, so malformed values throw.
class RtcStatsMapper {
    /**
     * Holds the most recent parsed report of each kind for one call. Each field stays null until
     * the matching parse method finishes a report of that kind, and the scoring methods read a
     * null field as zero loss, zero packets and 0.0 round-trip time.
     */
    class CallStats {

        var audioInbound: InBoundRtpAudio? = null
        var videoInbound: InBoundRtpVideo? = null
        var outbound: OutBoundRtpVideo? = null
        var videoRemote: RemoteInboundRtpVideo? = null
        var audioRemote: RemoteInboundRtpAudio? = null
        val candidatePairs: HashMap<String, CandidatePair> = HashMap()

    }
    /**
     * Track stats keyed by the trackIdentifier member, or by the report id when that member is
     * absent. The map belongs to the mapper rather than to a CallStats, so entries from every
     * parsed call build up here. A report with an existing key replaces the stored entry.
     */
    val    tracks = HashMap<String , TrackStatsBase>()

    fun parseOutbound(callStats:CallStats, rtcStats: RTCStats) {
        // kind comes back as Any?, and "audio".equals(kind) is true only for a String equal to
        // "audio". A missing kind, or any other value, sends the report down the video branch.
        val  kind  = getVar(rtcStats.members,"kind")
        val isAudio =  "audio".equals(kind)
        if (isAudio) {
            val id = rtcStats.id
            // The audio branch parses members only so that malformed values throw. It never stores
            // a result in callStats.
            for((k,v) in rtcStats.members){
                when(k){
                    "kind"->{ }
                    "retransmittedBytesSent"->{
                        // toLong throws NumberFormatException for text such as "12.0" or "abc", so
                        // one malformed counter aborts the whole call.
                        v.toString().toLong()
                    }
                    "bytesSent"->{
                        v.toString().toLong()
                    }
                    "mediaSourceId"->{
                        v.toString()
                    }
                    "transportId"->{
                        v.toString()
                    }
                    "trackId"->{
                        v.toString()
                    }
                    "isRemote"->{
                        v.toString().toBoolean()
                    }
                    "ssrc"->{
                        v.toString().toLong()
                    }
                    "retransmittedPacketsSent"->{
                        v.toString().toLong()
                    }
                    "packetsSent"->{
                        v.toString().toLong()
                    }
                    "codecId"->{
                        v.toString()
                    }
                    "mediaType"->{
                        v.toString()
                    }
                }
            }
          }
        else {
            val id = rtcStats.id
            // Built fresh for each report and stored in callStats only after the loop finishes, so
            // an exception partway through leaves the previous outbound value in place.
            val videoOutBoundStats = OutBoundRtpVideo(id)
            for((k,v) in rtcStats.members){
                when(k){
                    "kind"->{ }
                    "retransmittedBytesSent"->{
                        v.toString().toLong()
                     }
                    "qualityLimitationResolutionChanges"->{
                        v.toString().toLong()
                    }
                    "bytesSent"->{
                        v.toString().toLong()
                    }
                    "mediaSourceId"->{
                        v.toString()
                    }
                    "totalEncodedBytesTarget"->{
                        v.toString().toLong()
                    }
                    "keyFramesEncoded"->{
                        v.toString().toLong()
                    }
                    "trackId"->{
                        v.toString()
                    }
                    "totalEncodeTime"->{
                        v.toString().toDouble()
                    }
                    "qualityLimitationReason"->{
                        v.toString()
                    }
                    "firCount"->{
                        v.toString().toLong()
                    }
                    "isRemote"->{
                        // String.toBoolean never throws: "true" in any letter case gives true and
                        // every other text gives false, so boolean members cannot abort parsing.
                        v.toString().toBoolean()
                    }
                    "encoderImplementation"->{
                        v.toString()
                    }
                    "totalPacketSendDelay"->{
                         v.toString().toDouble()
                    }
                    "trackIdentifier"->{
                        v.toString()
                    }
                    "ssrc"->{
                        v.toString().toLong()
                    }
                    "qpSum"->{
                        v.toString().toLong()
                    }
                    "retransmittedPacketsSent"->{
                        v.toString().toLong()
                    }
                    "framesEncoded"->{
                        v.toString().toLong()
                    }
                    "packetsSent"->{
                        // This is the only outbound member that is kept. computeQosWithId uses it
                        // as the packet count for both audio and video.
                        videoOutBoundStats.packetsSent =  v.toString().toLong()

                     }
                    "codecId"->{
                        v.toString()

                    }
                    "nackCount"->{
                        v.toString().toLong()
                    }
                    "pliCount"->{
                        v.toString().toLong()
                    }
                    "transportId"->{
                        v.toString()
                    }
                    "mediaType"->{
                        v.toString()
                    }
                }
            }
            callStats.outbound = videoOutBoundStats
        }
    }
    /**
     * Keeps only packetsLost and packetsReceived, which computeQos reads as loss and packet count.
     * As with outbound, the object reaches callStats only when every member has parsed.
     */
    fun parseInbound(callStats:CallStats, rtcStats: RTCStats) {
        val  kind  = getVar(rtcStats.members,"kind")
        val isAudio =  "audio".equals(kind)
        val id = rtcStats.id
        if (isAudio) {
            val audioStats = InBoundRtpAudio(id)
            for((k,v) in rtcStats.members){
                when(k){
                    "transportId"->v.toString()
                    "trackId"->v.toString()
                    "isRemote"->v.toString().toBoolean()
                    "kind"->{}
                    "packetsLost"->{
                        // Audio loss is kept as a Long here, while the video branch converts to
                        // Int, so the scoring methods narrow the audio value with toInt.
                        audioStats.packetsLost = v.toString().toLong()
                    }
                        "packetsReceived"->{
                        audioStats.packetsReceived =  v.toString().toLong()
                    }
                    "bytesReceived"->v.toString().toLong()
                    "jitter"->v.toString().toDouble()
                    "ssrc"->v.toString().toLong()
                    "mediaType"->v.toString()
                }
            }
            callStats.audioInbound = audioStats

        }

        else {
            val videoStats = InBoundRtpVideo(id)
            for((k,v) in rtcStats.members){
                when(k){
                    "transportId"->v.toString()
                    "decoderImplementation"->v.toString()
                    "trackId"->v.toString()
                    "ssrc"->v.toString().toLong()
                    "firCount"-> v.toString().toLong()
                    "framesDecoded"->v.toString().toLong()
                    "isRemote"->v.toString().toBoolean()
                    "kind"->{  }
                    "nackCount"->v.toString().toLong()
                    "pliCount"->v.toString().toLong()
                    "bytesReceived"->v.toString().toLong()
                    "packetsLost"->{
                        // toInt throws for a count outside the Int range, such as "3000000000",
                        // which the audio branch would accept as a Long.
                        videoStats.packetsLost = v.toString().toInt()
                    }
                    "packetsReceived"->{
                        videoStats.packetsReceived =  v.toString().toLong()
                    }
                    "totalDecodeTime"->{
                        v.toString().toDouble()
                    }
                    "keyFramesDecoded"->{
                        v.toString().toLong()
                    }
                    "mediaType"->v.toString()
                }
            }
            // Replaces any earlier inbound video report. Audio and video inbound reports fill
            // separate slots, so one never overwrites the other.
            callStats.videoInbound = videoStats

        }
    }
    /**
     * Returns a pair that carries only the id. The members are parsed but not stored, and callStats
     * is left untouched.
     */
    fun parseCandidatePair(  rtcStats: RTCStats) :CandidatePair{
        val id = rtcStats.id
        val candidate:CandidatePair =CandidatePair(id)
        for((k,v) in rtcStats.members){
            when(k){
                "nominated"->v.toString().toBoolean()
                "availableOutgoingBitrate"->v.toString().toDouble()
                "consentRequestsSent"->v.toString().toLong()
                "requestsSent"->v.toString().toLong()
                "bytesReceived"->v.toString().toLong()
                "totalRoundTripTime"->v.toString().toDouble()
                "writable"->v.toString().toBoolean()
                "bytesSent"->v.toString().toLong()
                "requestsReceived"->v.toString().toLong()
                "responsesReceived"->v.toString().toLong()
                "responsesSent"->v.toString().toLong()
                "currentRoundTripTime"->v.toString().toDouble()
                "priority"->v.toString().toLong()
                "availableIncomingBitrate"->v.toString().toDouble()
                "transportId"->v.toString()
                "state"->v.toString()
                "localCandidateId"->v.toString()
                "remoteCandidateId"->v.toString()
            }
        }
        return candidate
    }
    /**
     * Remote-inbound reports describe, from the peer's side, the stream this end sends. Only
     * roundTripTime and packetsLost are kept. Both scoring methods take round-trip time from here,
     * and computeQosWithId takes packetsLost from here when useInboundLoss is false.
     */
    fun parseRemoteInbound(callStats:CallStats, rtcStats: RTCStats) {
        val  kind  = getVar(rtcStats.members,"kind")
        val id = rtcStats.id
        val isAudio =  "audio".equals(kind)
        if (isAudio) {
            val audioRemote = RemoteInboundRtpAudio(id)

            for((k,v) in rtcStats.members){
                when(k){
                    "transportId"->v.toString()
                    "jitter"->v.toString().toDouble()
                    "roundTripTime"->audioRemote.roundTripTime = v.toString().toDouble()
                    "ssrc"->v.toString().toLong()
                    "localId"->v.toString()
                    "packetsLost"->audioRemote.packetsLost = v.toString().toInt()
                    "codecId"->v.toString()
                 }
            }
            // Replaces any earlier remote audio report for this call, so only the latest
            // round-trip time and loss are scored.
            callStats.audioRemote = audioRemote
        }

        else {
            val videoRemote = RemoteInboundRtpVideo(id)
            for((k,v) in rtcStats.members){
                when(k){
                    "transportId"->v.toString()
                    "jitter"->v.toString().toDouble()
                    "roundTripTime"->videoRemote.roundTripTime = v.toString().toDouble()
                    "ssrc"->v.toString().toLong()
                    "localId"->v.toString()
                    "packetsLost"->videoRemote.packetsLost = v.toString().toInt()
                    "codecId"->v.toString()
                }
            }
            callStats.videoRemote   = videoRemote
        }
    }
    /**
     * Builds an audio or video track object from the report and records it in the mapper's tracks
     * map. Nothing is written to callStats.
     */
    fun parseTrack(callStats:CallStats, rtcStats: RTCStats){
        val  kind  = getVar(rtcStats.members,"kind")
        val isAudio =  "audio".equals(kind)
        val id  = rtcStats.id
        val track:TrackStatsBase
        if(isAudio){
            // The track starts with the report id as its key, and a trackIdentifier member, if
            // present, overwrites it. For example, a report with id "T1" and trackIdentifier "mic"
            // is stored under "mic".
            track = AudioTrackStats(id)
            for((k,v) in rtcStats.members){
                when(k){
                    "mediaSourceId"->v.toString()
                    "ended"->v.toString().toBoolean()
                    "detached"->v.toString().toBoolean()
                    "trackIdentifier"->track.id = v.toString()
                    "remoteSource"->v.toString().toBoolean()
                 }
            }
        }else{
            track = VideoTrackStats(id)
            for((k,v) in rtcStats.members){
                when(k){
                    "mediaSourceId"->v.toString()
                    "ended"->v.toString().toBoolean()
                    "detached"->v.toString().toBoolean()
                    "trackIdentifier"->track.id = v.toString()
                    "frameHeight"->v.toString().toLong()
                    "frameWidth"->v.toString().toLong()
                    "framesSent"->v.toString().toLong()
                    "remoteSource"->v.toString().toBoolean()
                    "hugeFramesSent"->v.toString().toLong()
                }
            }
        }
        // Tracks are keyed by their track identifier
        tracks[track.id] = track
    }
    /**
     * Returns a Transport that carries only the report id. The members are parsed for their format
     * but nothing is stored, and the result is not placed in any CallStats.
     */
    fun parseTransport(rtcStats: RTCStats):Transport{
        val id = rtcStats.id
        val transportStats = Transport(id)
        for((k,v) in rtcStats.members){
            when(k){
                "localCertificateId"->{
                    v.toString()
                }
                "dtlsState"->{
                    v.toString()
                }
                "remoteCertificateId"->{
                    v.toString()
                }
                "selectedCandidatePairId"->{
                    v.toString()
                }
                "selectedCandidatePairChanges"->{
                    v.toString().toLong()
                }
                "bytesReceived"->{
                    v.toString().toLong()
                }
                "bytesSent"->{
                    v.toString().toLong()
                }
            }
        }
        return transportStats
    }
    // Returns the value of the first member with the given key, or null if there is none.
    private fun getVar(members: MutableMap<String, Any>, key: String): Any? {

            // Map keys are unique, so this linear scan finds the same value as members[key].
            for (i in members.entries) {
                if (key == (i.key)) {
                    return i.value
                }
            }
            return null
        }

    /**
     * Scores using the receiver-side counts. Audio and video loss and packet counts come from the
     * inbound reports, and round-trip time comes from the remote-inbound ones.
     */
    fun computeQos(
        callStats: CallStats
    ): JSONObject {
// audio QoS input

        val audioSample = Stats()
        val inboundRtpAudio = callStats.audioInbound
        // Long.toInt keeps the low 32 bits. With no inbound audio report, the sample gets 0 lost
        // and, on the next line, 0 packets.
        audioSample.packetsLost  = (inboundRtpAudio?.packetsLost ?:0).toInt()
        audioSample.packetCount = inboundRtpAudio?.packetsReceived ?:0
        audioSample.roundTripTime = callStats.audioRemote?.roundTripTime ?:0.0

// video QoS input
        val videoSample = Stats()
        // Video loss is already an Int, so it needs no conversion, unlike the audio value above.
        videoSample.packetsLost = callStats.videoInbound?.packetsLost ?:0
        videoSample.packetCount = callStats.videoInbound?.packetsReceived ?:0
        videoSample.roundTripTime = callStats.videoRemote?.roundTripTime ?:0.0
        // addStats returns the audio score directly. The video sample is instead appended to
        // QualityScorer.secondaryStats, and the video score is whatever the following
        // computeScore(false) call returns. QualityScorer is called through its type name, so its
        // state is shared by every mapper and every call.
        val audioScore = QualityScorer.addStats(audioSample)
        QualityScorer.secondaryStats.add(videoSample)
        val videoScore = QualityScorer.computeScore(false)
        // The two scores and their classify labels go under audioAvg, audioQosMos, videoAvg and
        // videoQosMos.
        val result:JSONObject  = JSONObject()
        result.put("audioAvg",audioScore)
        result.put("audioQosMos",QualityScorer.classify(audioScore))
        result.put("videoAvg",videoScore)
        result.put("videoQosMos",QualityScorer.classify(videoScore))
        // Always an empty string here, whereas computeQosWithId fills this key from its argument.
        result.put("connectionId","")
        return result
    }

    /**
     * Scores like computeQos, with three differences. The packet count for both media is the
     * outbound packetsSent. Loss comes from inbound or remote reports depending on useInboundLoss.
     * The given connectionId is echoed back.
     */
    fun computeQosWithId(
        callStats: CallStats,connectionId:String,
    useInboundLoss:Boolean
    ): JSONObject {
// audio QoS input
        val audioPacketsLost = if(useInboundLoss) callStats.audioInbound?.packetsLost?.toInt() else callStats.audioRemote?.packetsLost
        // When useInboundLoss is true, both values come from the inbound objects. Otherwise they
        // come from the remote packetsLost counts.
        val videoPacketsLost = if(useInboundLoss) callStats.videoInbound?.packetsLost else callStats.videoRemote?.packetsLost
        val audioSample = Stats()
        audioSample.packetsLost = audioPacketsLost ?:0
        // Audio and video share the outbound packetsSent, which is 0 unless a video outbound report
        // has been parsed.
        audioSample.packetCount = callStats.outbound?.packetsSent ?:0
        audioSample.roundTripTime = callStats.audioRemote?.roundTripTime ?:0.0

// video QoS input
        val videoSample = Stats()
        videoSample.packetsLost = videoPacketsLost ?:0
        // For example, with useInboundLoss false, videoRemote.packetsLost 5 and outbound
        // packetsSent 1000, the video sample is 5 lost out of 1000, with round-trip time from
        // videoRemote.
        videoSample.packetCount = callStats.outbound?.packetsSent ?:0
        videoSample.roundTripTime = callStats.videoRemote?.roundTripTime ?:0.0
        // Each call appends one more video sample to QualityScorer.secondaryStats before
        // computeScore(false) produces the video score, the same order as computeQos.
        val audioScore = QualityScorer.addStats(audioSample)
        QualityScorer.secondaryStats.add(videoSample)
        val videoScore = QualityScorer.computeScore(false)
        val result:JSONObject  = JSONObject()
        result.put("audioAvg",audioScore)
        result.put("audioQosMos",QualityScorer.classify(audioScore))
        result.put("videoAvg",videoScore)
        result.put("videoQosMos",QualityScorer.classify(videoScore))
        result.put("connectionId",connectionId)
        return result
    }

}
