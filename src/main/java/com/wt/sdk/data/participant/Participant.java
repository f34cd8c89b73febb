package com.wt.sdk.data.participant;

import android.os.Handler;
import android.os.Looper;

import com.wt.sdk.VideoRenderer;
import com.wt.sdk.params.MediaConfiguration;

import org.webrtc.AudioTrack;
import org.webrtc.VideoTrack;

import java.util.Timer;

import app.rtc.call.BasePeer;
import participant.ParticipantDetails;

/**
 * One tile of the call: what the call server says of a participant, and the peer that carries its
 * media. A remote participant's audio and video are turned on and off here only.
 */
public class Participant {
	private static final long STATS_PERIOD_MS = 1000;

	private String id = "";
	private String name = "";
	private String oldParticipantId = "";
	private ParticipantType participantType = ParticipantType.FULL_PARTICIPANT;
	private boolean audioEnabled = true;
	private boolean videoEnabled = true;
	private boolean connectionLost = false;
	private boolean progressReconnection = false;
	protected BasePeer peer;
	private VideoRenderer renderer;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public Participant(ParticipantDetails details, BasePeer peer) {
		id = details.getId();
		name = details.getName();
		oldParticipantId = details.getOldParticipantId();
		participantType = details.getParticipantType();
		audioEnabled = details.isAudioEnabled();
		videoEnabled = details.isVideoEnabled();
		this.peer = peer;
	}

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
		setAudioState(true);
	}

	public void disableAudio() {
		setAudioState(false);
	}

	public void enableVideo() {
		setVideoState(true);
	}

	public void disableVideo() {
		setVideoState(false);
	}

	/**
	 * The received tracks; a peer without a connection has none.
	 */
	protected AudioTrack audioTrack() {
		return peer == null ? null : peer.getRemoteAudioTrack();
	}

	protected VideoTrack videoTrack() {
		return peer == null ? null : peer.getRemoteVideoTrack();
	}

	protected void setAudioState(boolean enabled) {
		audioEnabled = enabled;
		AudioTrack track = audioTrack();
		if (track != null) track.setEnabled(enabled);
	}

	protected void setVideoState(boolean enabled) {
		videoEnabled = enabled;
		VideoTrack track = videoTrack();
		if (track != null) track.setEnabled(enabled);
	}

	protected static MediaConfiguration.MediaState mediaState(boolean enabled) {
		return enabled ? MediaConfiguration.MediaState.ENABLED : MediaConfiguration.MediaState.DISABLED;
	}

	public void setVolumeLevel(int level) {
		AudioTrack track = audioTrack();
		if (track != null) track.setVolume(level);
	}

	/**
	 * The video track moves to the given view; with no track yet the view is only kept.
	 */
	public void setRenderer(VideoRenderer renderer) {
		VideoTrack track = videoTrack();
		if (this.renderer != null && track != null) track.removeSink(this.renderer);
		this.renderer = renderer;
		if (track != null) renderer.show(track);
	}

	/**
	 * Starts the peer's stats task once; later calls leave the running one.
	 */
	public void enableStats() {
		if (peer != null && peer.getStatsTimer() == null) {
			Timer timer = new Timer("stats " + id, true);
			peer.setStatsTimer(timer);
			timer.schedule(peer.new StatsTask(), 0, STATS_PERIOD_MS);
		}
	}

	/**
	 * The peer's reports reach the listener on the main thread.
	 */
	public void setParticipantStatsListener(OnParticipantStatsListener listener) {
		if (peer != null) peer.setStatsListener(stats -> mainHandler.post(() -> listener.onStats(stats, this)));
	}

	/**
	 * Takes the other's state and peer, as for a participant back under a new id.
	 */
	public void update(Participant participant) {
		id = participant.id;
		name = participant.name;
		oldParticipantId = participant.oldParticipantId;
		participantType = participant.participantType;
		audioEnabled = participant.audioEnabled;
		videoEnabled = participant.videoEnabled;
		connectionLost = participant.connectionLost;
		progressReconnection = participant.progressReconnection;
		if (peer != participant.peer) {
			dispose();
			peer = participant.peer;
		}
	}

	/**
	 * Stops the stats and lets go of the view; the peer itself is closed by the session.
	 */
	public void dispose() {
		if (peer == null) return;
		if (peer.getStatsTimer() != null) peer.getStatsTimer().cancel();
		peer.setStatsTimer(null);
		peer.setStatsListener(null);
		VideoTrack track = videoTrack();
		if (renderer != null && track != null) track.removeSink(renderer);
		renderer = null;
	}
}
