package jsonrpc

/**
 * Text that is not a JSON-RPC 2.0 message: not JSON, not an object, or none of a request, a
 * notification and a response.
 */
class JsonRpcParseException(message: String?, cause: Throwable? = null) : Exception(message, cause)
