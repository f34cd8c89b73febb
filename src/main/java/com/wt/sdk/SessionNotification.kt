package com.wt.sdk

import app.errors.ParticipantParser
import net.minidev.json.JSONObject
import mivozo.NotificationMessage
import participant.ParticipantDetails

/**
 * A notification of the call server, read by name.
 */
class SessionNotification(private val data: NotificationMessage) {

	fun getMethod(): String? = data.method

	fun getParam(name: String): Any? = data.params?.get(name)

	/**
	 * The participant that the notification is about, as its params describe it.
	 */
	fun notificationParticipant(): ParticipantDetails = ParticipantParser.parseParticipant(data.params as? JSONObject)

	fun getMessage(): String = getParam("message")?.toString() ?: ""

	fun getParticipantId(): String = getParam("participantId")?.toString() ?: ""
}
