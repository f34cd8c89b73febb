package com.wt.sdk

import app.errors.ParticipantParser
import json.JsonMap
import mivozo.NotificationMessage
import participant.ParticipantDetails

/**
 * A notification of the call server, read by name.
 */
class SessionNotification(private val data: NotificationMessage) {

	fun getMethod(): String? = data.method

	fun getParam(name: String): Any? = data.params?.get(name)

	/**
	 * The participant that the notification is about: its params, or their "participant" entry.
	 */
	fun notificationParticipant(): ParticipantDetails {
		val params = data.params
		val participant = params?.get("participant") as? JsonMap ?: params?.let { JsonMap().apply { putAll(it) } }
		return ParticipantParser.parseParticipant(participant)
	}

	fun getNotification(): String = getParam("message")?.toString() ?: ""

	fun getParticipantId(): String = getParam("participantId")?.toString() ?: ""
}
