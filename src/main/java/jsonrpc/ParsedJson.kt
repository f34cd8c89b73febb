package jsonrpc

import net.minidev.json.JSONStyle
import net.minidev.json.JSONObject

/**
 * A JSON-RPC 2.0 response: a result, or an error, for the request with the same id.
 */
class ParsedJson internal constructor(private val map: Map<String, Any?>) {
	val id: Any? = map["id"]
	val result: Any? = map["result"]
	// Null when the error member is absent, null or not an object.
	val error: ResponseError? = (map["error"] as? Map<*, *>)?.let {
		ResponseError(
			(it["code"] as? Number ?: throw JsonRpcParseException("error without a numeric code")).toInt(),
			it["data"],
			it["message"]?.toString()
		)
	}
	val isSuccess: Boolean = map["error"] == null

	fun toJson(): String = JSONObject.toJSONString(map, JSONStyle.NO_COMPRESS)

	class ResponseError(private val code: Int, private val data: Any?, val message: String?) {
		fun code(): Int = code
		fun data(): Any? = data
	}

	companion object {
		@JvmStatic
		fun parse(text: String?): ParsedJson = MessageParser.parse(text) as? ParsedJson
			?: throw JsonRpcParseException("not a response: $text")
	}
}
