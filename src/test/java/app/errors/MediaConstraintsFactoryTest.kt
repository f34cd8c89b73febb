/*
 * Checks that MediaConstraintsFactory gives each ParticipantType the four mandatory offer
 * constraints in a fixed order, with send and receive values that fit its role.
 */
package app.errors

import com.wt.sdk.data.participant.ParticipantType
import org.junit.Assert.assertEquals
import org.junit.Test

class MediaConstraintsFactoryTest {

    @Test
    fun eachTypeSendsAndReceivesWhatItsRoleAllows() {
        // send audio, send video, receive audio, receive video
        val flags = mapOf(
            ParticipantType.FULL_PARTICIPANT to "true true true true",
            ParticipantType.AV_BROADCASTER to "true true false false",
            ParticipantType.A_BROADCASTER to "true false false false",
            ParticipantType.VIEWER to "false false true true"
        )
        for ((type, expected) in flags) {
            val constraints = MediaConstraintsFactory.createConstraints(type).mandatory
            assertEquals(listOf("OfferToSendAudio", "OfferToSendVideo", "OfferToReceiveAudio", "OfferToReceiveVideo"), constraints.map { it.key })
            // The values joined by spaces must equal the row's string, and the type's name labels
            // any row that fails.
            assertEquals(type.name, expected, constraints.joinToString(" ") { it.value })
        }
    }
}
