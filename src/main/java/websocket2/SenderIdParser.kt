/*
 * Reads senderID from a JSON message's data object, returning null when data is absent or the
 * value is the text "null".
 */
package websocket2

import org.json.JSONObject

object SenderIdParser {
    @JvmStatic
    fun getSenderId(jsonData: JSONObject): String? {
        val senderId = jsonData.optJSONObject("data")?.optString("senderID")
        return if (senderId == null || senderId == "null") null else senderId
    }
}
