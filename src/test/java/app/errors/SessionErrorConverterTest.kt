/*
 * Tests SessionErrorConverter.toSessionError: each known code keeps its number, gets its label and
 * passes the server's message through, while an unknown or absent code becomes code 901 with a
 * fixed message.
 */
package app.errors

import mivozo.CodedResult
import org.junit.Assert.assertEquals
import org.junit.Test
import response.ErrorResponse

class SessionErrorConverterTest {

    private fun convert(code: Int) = SessionErrorConverter.toSessionError(ErrorResponse(CodedResult(code, null, "server says")))

    @Test
    fun everyKnownCodeHasItsLabelAndTheServersMessage() {
        // Includes -1 and 999, which have labels of their own rather than falling to the generic
        // connection error.
        val labels = mapOf(
            101 to "USER GENERIC ERROR", 102 to "USER NOT FOUND ERROR", 103 to "USER CLOSED ERROR",
            104 to "SUCH USER ALREADY EXIST IN SESSION ERROR", 105 to "JOINED USER NOT STREAMING ERROR",
            106 to "USER NOT AUTHORIZED ERROR", 201 to "SESSION GENERIC ERROR", 203 to "SESSION CLOSED ERROR",
            206 to "SESSION IS FULL ERROR", 303 to "MEDIA ENDPOINT ERROR", 801 to "TRANSPORT REQUEST ERROR",
            802 to "TRANSPORT RESPONSE ERROR", 803 to "TRANSPORT ERROR", 999 to "GENERIC ERROR", -1 to "UNKNOWN ERROR"
        )
        for ((code, label) in labels) {
            val error = convert(code)
            assertEquals(listOf(code, label, "server says"), listOf(error.code, error.label, error.message))
        }
    }

    @Test
    fun unknownOrMissingCodeIsTheGenericConnectionErrorWithItsOwnText() {
        // Code 500, absent from the table, is handled like a missing result: the server's text
        // gives way to the fixed message.
        for (error in listOf(convert(500), SessionErrorConverter.toSessionError(ErrorResponse(null)))) {
            assertEquals(listOf(901, "GENERIC CONNECTION ERROR", "Error data is empty."), listOf(error.code, error.label, error.message))
        }
    }
}
