/*
 * Parses a raw JSON-RPC response as it is built and keeps the parsed form. For a failed response
 * with an error object, it also keeps that error's code, data and message as a CodedResult.
 */
package mivozo

import jsonrpc.JsonRpcParseException
import jsonrpc.ParsedJson

class ResponseMessage(
	raw: String
) {
	internal var json: ParsedJson? = null
	internal var error: CodedResult? = null

	override fun toString(): String {
		// With no parsed response this yields the text "null".
		return json?.toJson().toString()
	}

	init {
		try {
			json = ParsedJson.parse(raw)
			if (json!!.isSuccess) {
				error = null
			} else {
				val e = json!!.error
				if (e != null) {
					error = CodedResult(e.code(), e.data(), e.message)
				}
			}
		} catch (e: JsonRpcParseException) {
			// An unparsable response leaves both json and error unset
			json = null
			e.printStackTrace()
		}
	}
}
