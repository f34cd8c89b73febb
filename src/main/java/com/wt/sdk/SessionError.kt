package com.wt.sdk

/**
 * An error of the call: its code, a fixed label for the code and the server's message.
 */
class SessionError(val code: Int, val label: String, val message: String?) {
	override fun toString(): String = "SessionError(code=$code, label=$label, message=$message)"
}
