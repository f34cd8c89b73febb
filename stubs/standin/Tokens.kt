// Stand-in token issuer shared by the stand-in servers: signed tokens in JWT form whose payload
// carries what the app's WebSocketConfigFactory reads (rid, unct, host, exp). The servers accept
// only tokens signed here, so every class loader's stand-ins accept each other's tokens.
package standin

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object Tokens {

    class Grant(val room: String, val host: String, val stream: String)

    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /** Issues a token for [room] on the server at [host] (host:port), valid for an hour. */
    fun issue(room: String, host: String, stream: String = ""): String {
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = JSONObject()
            .put("rid", room)
            .put("unct", UUID.randomUUID().toString())
            .put("host", host)
            .put("exp", System.currentTimeMillis() / 1000 + 3600)
            .put("stream", stream)
        val signed = header + "." + encoder.encodeToString(payload.toString().toByteArray())
        return signed + "." + sign(signed)
    }

    /** The grant of an unexpired token signed here, or null for any other token. */
    fun grant(token: String?): Grant? {
        val parts = token?.split(".")?.takeIf { it.size == 3 } ?: return null
        if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).toByteArray(), parts[2].toByteArray())) return null
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (payload.getLong("exp") < System.currentTimeMillis() / 1000) return null
        return Grant(payload.getString("rid"), payload.getString("host"), payload.optString("stream"))
    }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(System.getProperty("stubs.storepass", "stubs-pass").toByteArray(), "HmacSHA256"))
        return encoder.encodeToString(mac.doFinal(text.toByteArray()))
    }
}
