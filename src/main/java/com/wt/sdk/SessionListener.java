/*
 * Participant events that Session posts to the main thread through its Handler.
 */
package com.wt.sdk;

import com.wt.sdk.data.participant.Participant;
import com.wt.sdk.params.MediaConfiguration;

/**
 * Participants of the call and their messages.
 */
public interface SessionListener {
	void onLocalParticipantJoined(Participant participant);

	void onRemoteParticipantJoined(Participant participant);

	void onRemoteParticipantLeft(String participantId);

	/**
	 * Session calls this with the old id when a participant returns under a new id, and with the
	 * same id after a rejoin.
	 */
	void onUpdateParticipant(String participantId, Participant participant);

	void onParticipantMediaStateChanged(String participantId, MediaConfiguration.MediaType mediaType, MediaConfiguration.MediaState mediaState);

	void onMessageReceived(String participantId, String message);
}
