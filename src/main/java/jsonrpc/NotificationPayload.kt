package jsonrpc

import net.minidev.json.JSONObject

/**
 * A JSON-RPC 2.0 notification: a method call without an id, its params named (a map), positional
 * (a list) or absent.
 */
class NotificationPayload private constructor(
	val method: String?,
	val params: Map<String, Any>?,
	val paramList: List<Any>?
) {
	constructor(method: String?, params: Map<String, Any>) : this(method, params, null)
	constructor(method: String?, paramList: List<Any>) : this(method, null, paramList)
	constructor(method: String?) : this(method, null, null)

	fun toMap(): Map<String, Any?> = JSONObject().apply {
		put("jsonrpc", "2.0")
		put("method", method)
		(params ?: paramList)?.let { put("params", it) }
	}
}
