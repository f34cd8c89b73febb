/*
 * Turns a JSON participant record into ParticipantDetails. It walks every key, matches names
 * without regard to case, and copies plain values or reads the nested stream and settings objects.
 * It then works out the participant type from the viewer and broadcaster flags and the stream
 * flags. A null object returns a fresh ParticipantDetails, and no type is assigned to it.
 */
package app.errors

import com.wt.sdk.data.participant.ParticipantType
import net.minidev.json.JSONObject
import participant.ParticipantDetails

object ParticipantParser {
    fun parseParticipant(jsonObject: JSONObject?): ParticipantDetails {
        val detail = ParticipantDetails()

        jsonObject?.let {
            for (key in jsonObject.keys) {
                // A null value becomes "". The "timestamp" branch then calls toLong on it, which
                // throws NumberFormatException, as it does for any non-numeric text.
                var value = jsonObject[key]?.toString() ?: ""

                when {
                    key.equals("id", ignoreCase = true) -> {
                        detail.id = value
                    }
                    key.equals("name", ignoreCase = true) -> detail.name = value
                    key.equals("timestamp", ignoreCase = true) -> detail.timestamp = value.toLong()
                    key.equals("isSynchronizer", ignoreCase = true) ->
                        detail.isSynchronizer = value.toBoolean()
                    key.equals("isBroadcaster", ignoreCase = true) ->
                        detail.isBroadcaster = value.toBoolean()
                    key.equals("isViewer", ignoreCase = true) -> detail.isViewer = value.toBoolean()
                    key.equals("networkState", ignoreCase = true) -> detail.networkState = value
                    key.equals("oldParticipantId", ignoreCase = true) -> detail.oldParticipantId = value
                    key.equals("stream", ignoreCase = true) -> {
                        var audio = false
                        var video = false
                        jsonObject[key]?.let {
                            // If the stream value is present but is not a JSON object, this cast
                            // throws.
                            val streamObj: JSONObject? = it as JSONObject?
                            streamObj?.get("audio")?.let { audioVal ->
                                streamObj["video"]?.let { videoVal ->
                                    audio = audioVal.toString().toBoolean()
                                    // Both "audio" and "video" must be present. If either is
                                    // missing, both stay false.
                                    video = videoVal.toString().toBoolean()
                                }
                            }
                            detail.isStreamAudio = audio
                            detail.isStreamVideo = video
                        }
                    }
                    key.equals("settings", ignoreCase = true) -> {
                        var audioMuted = false
                        var videoMuted = false
                        jsonObject[key]?.let {
                            // If the settings value is present but is not a JSON object, this cast
                            // throws.
                            val settingsObj: JSONObject? = it as JSONObject?
                            settingsObj?.get("mutedAudio")?.let { audioVal ->
                                settingsObj["mutedVideo"]?.let { videoVal ->
                                    audioMuted = audioVal.toString().toBoolean()
                                    videoMuted = videoVal.toString().toBoolean()
                                }
                            }
                        }
                        // Settings hold muted flags, so they are inverted here. If either key is
                        // missing, both audio and video count as enabled.
                        detail.isAudioEnabled = !audioMuted
                        detail.isVideoEnabled = !videoMuted
                    }
                }
            }

            val isStreamAudio = detail.isStreamAudio
            val isStreamVideo = detail.isStreamVideo

            // The three checks below need different combinations, so at most one of them matches.
            // Anything else stays FULL_PARTICIPANT. For example, a viewer sending audio stays
            // FULL_PARTICIPANT.
            var participantType: ParticipantType = ParticipantType.FULL_PARTICIPANT

            // Audio-only broadcaster. The viewer flag is not checked here.
            if (detail.isBroadcaster &&
                !isStreamVideo &&
                isStreamAudio) {

                participantType = ParticipantType.A_BROADCASTER
            }

            // Broadcaster with both streams who is not also marked as a viewer.
            if (!detail.isViewer &&
                detail.isBroadcaster &&
                isStreamVideo &&
                isStreamAudio) {

                participantType = ParticipantType.AV_BROADCASTER
            }

            // Pure viewer: not a broadcaster, and neither stream flag is set.
            if (detail.isViewer &&
                !detail.isBroadcaster &&
                !isStreamAudio &&
                !isStreamVideo) {

                participantType = ParticipantType.VIEWER
            }

            detail.participantType = participantType
        }

        return detail
    }
}
