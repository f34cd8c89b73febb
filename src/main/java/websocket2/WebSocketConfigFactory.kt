/*
 * Turns a JWT into connection settings. decodeJwtPayload base64url-decodes the token's second
 * segment to text. buildConnectionInfo parses that text as JSON, reads rid, unct, host and exp,
 * and builds a wss URL from host, rid, client name and token.
 */
package websocket2

import android.util.Base64
import connection.StreamTokenParameters
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.MessageFormat

object WebSocketConfigFactory {
    @JvmStatic
    fun decodeJwtPayload(jwt: String?): String {
        val parts = jwt?.split(".")
        // A null token or one without a dot returns an empty string instead of throwing.
        return if (parts != null && parts.size > 1) {
            String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8)
        } else ""
    }
    
    @JvmStatic
    fun buildConnectionInfo(token: String?, decodedToken: String, clientName: String?): StreamTokenParameters {
        val json = JSONObject(decodedToken)
        // get throws if a key is missing, and toString turns numeric claims into text.
        val rid = json.get("rid").toString()
        val unct = json.get("unct").toString()
        val host = json.get("host").toString()
        // The name is URL-encoded; the other values are put in as given.
        val wsUrl = "wss://{0}/ws?groupId={1}&name={2}&jwt={3}&api_version=v2&platform=android"
            .let { MessageFormat.format(it, host, rid, clientName?.let { name -> URLEncoder.encode(name, "UTF-8") }, token) }
        val exp = json.get("exp").toString()
        
        return StreamTokenParameters(token, rid, unct, host, wsUrl, exp)
    }
}
