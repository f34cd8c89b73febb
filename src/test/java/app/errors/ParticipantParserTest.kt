/*
 * Tests ParticipantParser.parseParticipant on JSON read by JsonScanner: how the broadcaster,
 * viewer and stream flags pick the participant type, and how key case, settings and null input are
 * handled.
 */
package app.errors

import com.wt.sdk.data.participant.ParticipantType
import net.minidev.json.JSONObject
import json.scan.JsonScanner
import org.junit.Assert.assertEquals
import org.junit.Test

class ParticipantParserTest {

    private fun parse(json: String) = ParticipantParser.parseParticipant(JsonScanner(json).parse() as JSONObject)

    /**
     * Wraps the given members in an object with id p1 and returns only the parsed type.
     */
    private fun type(flags: String) = parse("""{"id":"p1",$flags}""").participantType

    @Test
    fun typeFollowsTheBroadcasterViewerAndStreamFlags() {
        val audioOnly = """"stream":{"audio":true,"video":false}"""
        val audioVideo = """"stream":{"audio":true,"video":true}"""
        assertEquals(ParticipantType.A_BROADCASTER, type(""""isBroadcaster":true,$audioOnly"""))
        assertEquals(ParticipantType.AV_BROADCASTER, type(""""isBroadcaster":true,$audioVideo"""))
        assertEquals(ParticipantType.VIEWER, type(""""isViewer":true"""))
        // a viewer that is also a broadcaster, or a viewer that streams, is a full participant
        assertEquals(ParticipantType.FULL_PARTICIPANT, type(""""isBroadcaster":true,"isViewer":true,$audioVideo"""))
        assertEquals(ParticipantType.FULL_PARTICIPANT, type(""""isViewer":true,$audioOnly"""))
        // a stream without both flags counts as neither
        assertEquals(ParticipantType.FULL_PARTICIPANT, type(""""isBroadcaster":true,"stream":{"audio":true}"""))
    }

    @Test
    fun keysMatchWhateverTheirCaseAndSettingsNeedBothMutedFlags() {
        // An upper-case ID and a capitalised Name still fill id and name; mutedAudio true turns
        // audio off while mutedVideo false keeps video on.
        val details = parse("""{"ID":"p2","Name":"Ann","oldParticipantId":"p1","settings":{"mutedAudio":true,"mutedVideo":false}}""")
        assertEquals(listOf("p2", "Ann", "p1", false, true), listOf(details.id, details.name, details.oldParticipantId, details.isAudioEnabled, details.isVideoEnabled))
        // With mutedVideo missing, mutedAudio true has no effect and audio stays at its default,
        // enabled.
        assertEquals(true, parse("""{"settings":{"mutedAudio":true}}""").isAudioEnabled)
        // Null input gives details left at their defaults, so id is empty.
        assertEquals("", ParticipantParser.parseParticipant(null).id)
    }
}
