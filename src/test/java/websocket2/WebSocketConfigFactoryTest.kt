/*
 * Checks how WebSocketConfigFactory decodes a token's middle part and builds StreamTokenParameters
 * from the payload fields rid, unct, host and exp plus a display name.
 */
package websocket2

import connection.StreamTokenParameters
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WebSocketConfigFactoryTest {
    @Test
    fun tokenPayloadGivesTheConnection() {
        val payload = """{"rid":"r1","unct":"u","host":"h:1","exp":9}"""
        // Three dot-separated parts with the payload as unpadded base64url in the middle, the form
        // decodeJwtPayload reads.
        val token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"
        assertEquals(payload, WebSocketConfigFactory.decodeJwtPayload(token))
        // Text with no dot, or null, gives an empty string rather than an error.
        assertEquals("", WebSocketConfigFactory.decodeJwtPayload("no-dot"))
        assertEquals("", WebSocketConfigFactory.decodeJwtPayload(null))
        assertEquals(StreamTokenParameters(token, "r1", "u", "h:1", "wss://h:1/ws?groupId=r1&name=Ann&jwt=$token&api_version=v2&platform=android", "9"),
            WebSocketConfigFactory.buildConnectionInfo(token, payload, "Ann"))
        // The name is form-encoded: the spaces become +, & becomes %26 and = becomes %3D, so the
        // name cannot break the query.
        assertEquals("wss://h:1/ws?groupId=r1&name=A+%26+B%3D1&jwt=$token&api_version=v2&platform=android",
            WebSocketConfigFactory.buildConnectionInfo(token, payload, "A & B=1").wsUrl)
    }
}
