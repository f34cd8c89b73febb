package com.wt.sdk.data.participant;

import com.wt.sdk.params.MediaConfiguration;

import org.webrtc.AudioTrack;
import org.webrtc.VideoTrack;

import app.rtc.call.ParticipantPeer;
import participant.ParticipantDetails;

/**
 * The participant of this device: turning its audio or video turns the local track, keeps the
 * choice in MediaConfiguration for later peers, and tells the call server, which tells the others.
 */
public class LocalParticipant extends Participant {

	public LocalParticipant(ParticipantDetails details, ParticipantPeer peer) {
		super(details, peer);
	}

	@Override
	protected AudioTrack audioTrack() {
		return peer == null ? null : peer.getAudioTrack();
	}

	@Override
	protected VideoTrack videoTrack() {
		return peer == null ? null : peer.getVideoTrack();
	}

	@Override
	protected void setAudioState(boolean enabled) {
		super.setAudioState(enabled);
		MediaConfiguration.INSTANCE.setLocalAudioTrackEnabled(enabled);
		if (peer != null) peer.onMediaStateChanged(MediaConfiguration.MediaType.AUDIO, mediaState(enabled));
	}

	@Override
	protected void setVideoState(boolean enabled) {
		super.setVideoState(enabled);
		MediaConfiguration.INSTANCE.setLocalVideoTrackEnabled(enabled);
		if (peer != null) peer.onMediaStateChanged(MediaConfiguration.MediaType.VIDEO, mediaState(enabled));
	}
}
