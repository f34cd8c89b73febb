package mivozo

import net.minidev.json.JSONStyle
import net.minidev.json.JSONObject
import jsonrpc.NotificationPayload

class NotificationMessage {
	var params: Map<String, Any>? = null
	var paramList: List<Any>? = null
	var method: String? = null

	override fun toString(): String {
		// Named params win over positional ones; with neither the notification has no params
		val message = when {
			// The !! is needed because mutable properties cannot be smart-cast after the null
			// check above.
			params != null -> NotificationPayload(method, params!!)
			paramList != null -> NotificationPayload(method, paramList!!)
			else -> NotificationPayload(method)
		}
		return JSONObject.toJSONString(message.toMap(), JSONStyle.NO_COMPRESS)
	}
}
