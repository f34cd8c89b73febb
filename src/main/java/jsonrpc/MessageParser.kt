package jsonrpc

import net.minidev.json.JSONObject
import json.scan.JsonScanner
import net.minidev.json.parser.ParseException

/**
 * Reads one JSON-RPC 2.0 message. An object with a method is a request when it has an id and a
 * notification when not; one with a result or an error is a response.
 */
object MessageParser {
	@JvmStatic
	@Suppress("UNCHECKED_CAST")
	fun parse(text: String?): Any {
		val map = try {
			JsonScanner(text ?: throw JsonRpcParseException("no message")).parse() as? JSONObject
		} catch (e: ParseException) {
			throw JsonRpcParseException(e.message, e)
		} ?: throw JsonRpcParseException("not a JSON object: $text")
		val method = map["method"] as? String
		val params = map["params"]
		return when {
			method == null && (map.containsKey("result") || map.containsKey("error")) -> ParsedJson(map)
			method == null -> throw JsonRpcParseException("neither a call nor a response: $text")
			map.containsKey("id") -> when (params) {
				is Map<*, *> -> RequestPayload(method, params as Map<String, Any?>, map["id"])
				is List<*> -> RequestPayload(method, params, map["id"])
				else -> RequestPayload(method, map["id"])
			}
			else -> when (params) {
				is Map<*, *> -> NotificationPayload(method, params as Map<String, Any>)
				is List<*> -> NotificationPayload(method, params as List<Any>)
				else -> NotificationPayload(method)
			}
		}
	}
}
