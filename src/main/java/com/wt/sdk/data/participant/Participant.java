package com.wt.sdk.data.participant;

import com.wt.sdk.VideoRenderer;

/**
 * One tile of the call. SHELL: the call work (issue 5) gives it its behaviour.
 */
public class Participant {
	private String id = "";
	private String name = "";
	private String oldParticipantId = "";
	private ParticipantType participantType = ParticipantType.FULL_PARTICIPANT;
	private boolean audioEnabled = true;
	private boolean videoEnabled = true;
	private boolean connectionLost = false;
	private boolean progressReconnection = false;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOldParticipantId() {
		return oldParticipantId;
	}

	public ParticipantType getParticipantType() {
		return participantType;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean isConnectionLost() {
		return connectionLost;
	}

	public void setConnectionLost(boolean connectionLost) {
		this.connectionLost = connectionLost;
	}

	public boolean isProgressReconnection() {
		return progressReconnection;
	}

	public void setProgressReconnection(boolean progressReconnection) {
		this.progressReconnection = progressReconnection;
	}

	public void enableAudio() {
	}

	public void disableAudio() {
	}

	public void enableVideo() {
	}

	public void disableVideo() {
	}

	public void setVolumeLevel(int level) {
	}

	public void setRenderer(VideoRenderer renderer) {
	}

	public void enableStats() {
	}

	public void setParticipantStatsListener(OnParticipantStatsListener listener) {
	}

	public void update(Participant participant) {
	}

	public void dispose() {
	}
}
