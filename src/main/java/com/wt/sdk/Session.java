package com.wt.sdk;

import android.content.Context;

/**
 * A video call in one room. SHELL: the call work (issue 5) gives it its behaviour.
 */
public class Session {
	private String displayName = "";

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void connect(String token) {
	}

	public void disconnect() {
	}

	public void switchCamera() {
	}

	public void adjustResolution(int width, int height) {
	}

	public void adjustFrameRate(int frameRate) {
	}

	public void resetLocalAudioVideoState() {
	}

	public static class SessionBuilder {
		private final SessionListener listener;
		private SessionConnectionListener connectionListener;
		private SessionReconnectListener reconnectListener;

		public SessionBuilder(SessionListener listener) {
			this.listener = listener;
		}

		public SessionBuilder setConnectionListener(SessionConnectionListener connectionListener) {
			this.connectionListener = connectionListener;
			return this;
		}

		public SessionBuilder setReconnectListener(SessionReconnectListener reconnectListener) {
			this.reconnectListener = reconnectListener;
			return this;
		}

		public Session build(Context context) {
			return new Session();
		}
	}
}
