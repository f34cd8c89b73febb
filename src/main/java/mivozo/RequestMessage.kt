package mivozo

import net.minidev.json.JSONStyle
import net.minidev.json.JSONObject
import jsonrpc.RequestPayload

class RequestMessage {
	var method: String? = null
	var paramList: List<Any?>? = null
	var paramMap: Map<String, Any?>? = null
	var id: Any? = null

	/**
	 * Each call builds a new payload from the current fields, so later field changes appear in the
	 * next string.
	 */
	override fun toString(): String {
		// Named params win over positional ones; with neither the request has no params
		val message = when {
			paramMap != null -> RequestPayload(method, paramMap, id)
			paramList != null -> RequestPayload(method, paramList, id)
			else -> RequestPayload(method, id)
		}
		return JSONObject.toJSONString(message.toMap(), JSONStyle.NO_COMPRESS)
	}
}
