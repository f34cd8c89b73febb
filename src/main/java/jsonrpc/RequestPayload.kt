package jsonrpc

import net.minidev.json.JSONObject

/**
 * A JSON-RPC 2.0 request: a method call with an id, its params named (a map), positional (a list)
 * or absent.
 */
class RequestPayload private constructor(
	val method: String?,
	val params: Map<String, Any?>?,
	val paramList: List<Any?>?,
	val id: Any?
) {
	constructor(method: String?, params: Map<String, Any?>?, id: Any?) : this(method, params, null, id)
	constructor(method: String?, paramList: List<Any?>?, id: Any?) : this(method, null, paramList, id)
	constructor(method: String?, id: Any?) : this(method, null, null, id)

	fun toMap(): Map<String, Any?> = JSONObject().apply {
		put("jsonrpc", "2.0")
		put("method", method)
		(params ?: paramList)?.let { put("params", it) }
		put("id", id)
	}
}
