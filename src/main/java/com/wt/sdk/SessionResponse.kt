/*
 * Reads a response's result by key: a missing or mistyped list becomes empty, and a missing text
 * field becomes an empty string.
 */
package com.wt.sdk

import app.errors.ParticipantParser
import ice.config.IceServer
import net.minidev.json.JSONObject
import participant.ParticipantDetails

/**
 * The result of one of the call server's responses, read by name.
 */
class SessionResponse(val id: Int, private val result: JSONObject) {

	/**
	 * Entries that are not maps are dropped; a server without a urls list gets an empty one.
	 */
	fun getIceServers(): List<IceServer> = (result["iceServers"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { server ->
		IceServer(
			(server["urls"] as? List<*>).orEmpty().map { it.toString() },
			server["username"]?.toString() ?: "",
			server["credential"]?.toString() ?: ""
		)
	}

	fun participantList(): List<ParticipantDetails> =
		(result["participants"] as? List<*>).orEmpty().filterIsInstance<JSONObject>().map { ParticipantParser.parseParticipant(it) }

	fun getSessionId(): String = text("sessionId")

	fun getSecret(): String = text("secret")

	fun serviceMode(): String = text("serviceMode")

	fun getParticipantId(): String = text("participantId")

	fun getSdpAnswer(): String = text("sdpAnswer")

	/**
	 * Any present value becomes text through toString, so a number 5 gives "5"; only an absent or
	 * null value gives an empty string.
	 */
	private fun text(key: String): String = result[key]?.toString() ?: ""
}
