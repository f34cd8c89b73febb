// Stand-in token issuer shared by the stand-in servers: tokens in JWT form whose payload carries
// what the app's WebSocketConfigFactory reads (rid, unct, host, exp). The servers accept only the
// tokens issued here.
package standin

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Tokens {

    class Grant(val room: String, val host: String, val stream: String)

    private val issued = ConcurrentHashMap<String, Grant>()

    /** Issues a token for [room] on the server at [host] (host:port), valid for an hour. */
    fun issue(room: String, host: String, stream: String = ""): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val payload = JSONObject()
            .put("rid", room)
            .put("unct", UUID.randomUUID().toString())
            .put("host", host)
            .put("exp", System.currentTimeMillis() / 1000 + 3600)
        val token = header + "." + encoder.encodeToString(payload.toString().toByteArray()) + "."
        issued[token] = Grant(room, host, stream)
        return token
    }

    /** The grant of a token issued here, or null for any other token. */
    fun grant(token: String?): Grant? = token?.let { issued[it] }
}
