package com.wt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wt.sdk.data.participant.LocalParticipant;
import com.wt.sdk.data.participant.Participant;
import com.wt.sdk.data.participant.ParticipantType;
import com.wt.sdk.params.MediaConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.rtc.call.BasePeer;
import app.rtc.call.MediaEngine;
import app.rtc.call.MediaSession;
import app.rtc.call.ParticipantListener;
import app.rtc.call.ParticipantPeer;
import connection.StreamTokenParameters;
import connectivity.ConnectionListener;
import connectivity.ConnectionType;
import connectivity.ConnectivityReceiver;
import ice.config.IceServer;
import mivozo.RequestMessage;
import mivozo.RpcSession;
import participant.ParticipantDetails;
import websocket2.WebSocketConfigFactory;

/**
 * A video call in one room. connect(token) opens the socket of the call server that the token
 * names and joins with the display name; the server's answers and notifications reach the
 * listeners on the main thread. The socket's events, the peers and the media engine share one
 * executor, so the session's state is only touched there. A lost socket is opened again, when the
 * network is back or after a delay, and the room rejoined under the old participant id.
 */
public class Session {
	// The JSON-RPC ids that SessionClient routes the answers by; the other requests' answers are
	// not read.
	private static final int ID_ICE_SERVERS = 1;
	private static final int ID_JOIN = 2;
	private static final int ID_PUBLISH = 3;
	private static final int ID_SUBSCRIBE = 5;
	private static final int ID_UNSUBSCRIBE = 6;
	private static final int ID_INCOMING_RESPONSE = 7;
	private static final int ID_ICE_CANDIDATE = 8;
	private static final int ID_SETTINGS = 9;
	private static final int ID_REJOIN = 10;
	private static final int ID_PEER_RECONNECTED = 11;
	private static final long RECONNECT_DELAY_MS = 2000;

	private final Context context;
	private final SessionListener listener;
	private final SessionConnectionListener connectionListener;
	private final SessionReconnectListener reconnectListener;
	private final ThreadPoolExecutor executor;
	private final MediaEngine mediaEngine;
	private final ConnectivityReceiver connectivityReceiver;
	private final Signalling signalling = new Signalling();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String displayName = "";
	private volatile boolean closed;

	// Executor only.
	private RpcSession rpcSession;
	private LocalParticipant localParticipant;
	private final Map<String, Participant> remoteParticipants = new LinkedHashMap<>();
	private boolean connectionLost;
	private boolean reconnecting;

	private Session(Context context, SessionListener listener, SessionConnectionListener connectionListener,
			SessionReconnectListener reconnectListener) {
		this.context = context;
		this.listener = listener;
		this.connectionListener = connectionListener;
		this.reconnectListener = reconnectListener;
		// One thread, which ends while idle.
		executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
			Thread thread = new Thread(runnable, "Session");
			thread.setDaemon(true);
			return thread;
		});
		executor.allowCoreThreadTimeOut(true);
		mediaEngine = new MediaEngine(context, executor);
		connectivityReceiver = new ConnectivityReceiver(context);
		connectivityReceiver.setListener(signalling);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void connect(String token) {
		StreamTokenParameters parameters = WebSocketConfigFactory.buildConnectionInfo(token,
				WebSocketConfigFactory.decodeJwtPayload(token), displayName);
		RpcSession session = new RpcSession(URI.create(parameters.getWsUrl()), signalling, executor);
		executor.execute(() -> rpcSession = session);
		connectivityReceiver.register();
		session.connect();
	}

	/**
	 * Closes the peers, the media engine and the socket; the server tells the others.
	 */
	public void disconnect() {
		closed = true;
		try {
			context.unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException notRegistered) {
			// connect() never ran
		}
		executor.execute(() -> {
			if (rpcSession != null) {
				for (String id : remoteParticipants.keySet()) rpcSession.removeTransport(id);
				if (localParticipant != null) rpcSession.removeTransport(localParticipant.getId());
				rpcSession.close();
			}
			mediaEngine.release();
		});
	}

	public void switchCamera() {
		mediaEngine.switchCamera();
	}

	public void adjustResolution(int width, int height) {
		mediaEngine.setResolution(width, height);
	}

	public void adjustFrameRate(int frameRate) {
		mediaEngine.setFrameRate(frameRate);
	}

	public void resetLocalAudioVideoState() {
		MediaConfiguration.INSTANCE.setLocalAudioTrackEnabled(true);
		MediaConfiguration.INSTANCE.setLocalVideoTrackEnabled(true);
	}

	private void send(int id, String method, Object... params) {
		Map<String, Object> paramMap = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) paramMap.put((String) params[i], params[i + 1]);
		RequestMessage request = new RequestMessage();
		request.setId(id);
		request.setMethod(method);
		request.setParamMap(paramMap);
		rpcSession.send(request);
	}

	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * The local participant and its publishing peer; the peer's offer starts the local stream.
	 */
	private LocalParticipant joinLocal(String id) {
		ParticipantDetails details = new ParticipantDetails();
		details.setId(id);
		details.setName(displayName);
		details.setAudioEnabled(MediaConfiguration.INSTANCE.isLocalAudioTrackEnabled());
		details.setVideoEnabled(MediaConfiguration.INSTANCE.isLocalVideoTrackEnabled());
		ParticipantPeer peer = mediaEngine.createPeerConnection(id, signalling);
		rpcSession.addTransport(id, peer);
		peer.onParticipantTypeSet(details.getParticipantType());
		return new LocalParticipant(details, peer);
	}

	/**
	 * A full participant gets a peer that also sends the local tracks; the other types a
	 * receive-only one.
	 */
	private Participant joinRemote(ParticipantDetails details) {
		String id = details.getId();
		BasePeer peer = details.getParticipantType() == ParticipantType.FULL_PARTICIPANT
				? mediaEngine.createOfferingPeer(id, signalling)
				: mediaEngine.createAnsweringPeer(id, signalling);
		rpcSession.addTransport(id, peer);
		peer.onRemoteParticipantType(details.getParticipantType());
		Participant participant = new Participant(details, peer);
		remoteParticipants.put(id, participant);
		return participant;
	}

	/**
	 * A reconnection attempt, unless one is under way; its failure is a new loss, which schedules
	 * the next.
	 */
	private void reconnect() {
		if (closed || !connectionLost || reconnecting) return;
		reconnecting = true;
		rpcSession.reconnect();
	}

	private final class Signalling implements SessionEvents, MediaSession, ParticipantListener, ConnectionListener {

		@Override
		public void onSocketConnected() {
			reconnecting = false;
			send(ID_ICE_SERVERS, "getIceServers");
		}

		/**
		 * The room is joined once the peers can be made with the server's ICE list; after a loss it
		 * is rejoined under the old id.
		 */
		@Override
		public void onGetIce(List<IceServer> iceServers) {
			mediaEngine.setIceServers(iceServers);
			if (localParticipant == null) {
				send(ID_JOIN, "joinRoom", "name", displayName);
			} else {
				send(ID_REJOIN, "rejoinRoom", "name", displayName, "oldParticipantId", localParticipant.getId());
			}
		}

		@Override
		public void onSessionConnected(List<ParticipantDetails> participants, String sessionId, String secret, String serviceMode) {
			LocalParticipant local = localParticipant = joinLocal(sessionId);
			List<Participant> present = new ArrayList<>();
			for (ParticipantDetails details : participants) present.add(joinRemote(details));
			// A socket lost before the first join was answered has joined now.
			boolean resumed = connectionLost;
			connectionLost = false;
			post(() -> {
				if (connectionListener != null) connectionListener.onConnected(present);
				listener.onLocalParticipantJoined(local);
				for (Participant participant : present) listener.onRemoteParticipantJoined(participant);
				if (resumed && reconnectListener != null) reconnectListener.onLocalConnectionResumed();
			});
		}

		/**
		 * The rejoin's answer: every peer is made again, the tiles of those still there are updated
		 * (or added), and those gone are removed.
		 */
		@Override
		public void onSessionState(List<ParticipantDetails> participants, String sessionId, String secret, String serviceMode) {
			rpcSession.removeTransport(localParticipant.getId());
			LocalParticipant local = localParticipant = joinLocal(sessionId);
			List<String> gone = new ArrayList<>(remoteParticipants.keySet());
			for (String id : gone) rpcSession.removeTransport(id);
			remoteParticipants.clear();
			List<Participant> present = new ArrayList<>();
			for (ParticipantDetails details : participants) {
				present.add(joinRemote(details));
				gone.remove(details.getId());
			}
			connectionLost = false;
			post(() -> {
				listener.onLocalParticipantJoined(local);
				for (Participant participant : present) listener.onUpdateParticipant(participant.getId(), participant);
				for (String id : gone) listener.onRemoteParticipantLeft(id);
				if (reconnectListener != null) reconnectListener.onLocalConnectionResumed();
			});
		}

		/**
		 * One that names a participant of this room as its old id is that participant back: its old
		 * peer goes and its tile moves to the new id.
		 */
		@Override
		public void onNewParticipant(ParticipantDetails details) {
			String oldId = details.getOldParticipantId();
			Participant known = remoteParticipants.remove(oldId);
			if (known != null) rpcSession.removeTransport(oldId);
			Participant participant = joinRemote(details);
			post(() -> {
				if (known == null) {
					listener.onRemoteParticipantJoined(participant);
					return;
				}
				if (reconnectListener != null) {
					reconnectListener.onParticipantReconnecting(oldId);
					reconnectListener.onParticipantReconnected(participant.getId(), oldId);
				}
				listener.onUpdateParticipant(oldId, participant);
			});
		}

		/**
		 * A lost participant is kept, so that it can come back under its old id.
		 */
		@Override
		public void onParticipantLeft(String participantId, boolean connectionLost) {
			if (connectionLost && remoteParticipants.containsKey(participantId)) {
				if (reconnectListener != null) post(() -> reconnectListener.onRemoteConnectionLost(participantId));
			} else {
				remoteParticipants.remove(participantId);
				post(() -> listener.onRemoteParticipantLeft(participantId));
			}
		}

		@Override
		public void onRemoteParticipantMediaStateChanged(String participantId, MediaConfiguration.MediaType mediaType,
				MediaConfiguration.MediaState mediaState) {
			post(() -> listener.onParticipantMediaStateChanged(participantId, mediaType, mediaState));
		}

		@Override
		public void onMessageReceived(String participantId, String message) {
			post(() -> listener.onMessageReceived(participantId, message));
		}

		@Override
		public void onError(SessionError error) {
			if (connectionListener != null) post(() -> connectionListener.onError(error));
		}

		@Override
		public void onDisconnected(int code, String reason, boolean remote) {
			if (connectionListener != null) post(connectionListener::onDisconnected);
		}

		@Override
		public void onConnectionLost() {
			if (closed) return;
			reconnecting = false;
			if (!connectionLost && reconnectListener != null) post(reconnectListener::onLocalConnectionLost);
			connectionLost = true;
		}

		@Override
		public void onReconnecting() {
			if (!closed) mainHandler.postDelayed(() -> executor.execute(Session.this::reconnect), RECONNECT_DELAY_MS);
		}

		/**
		 * The network is back: a lost socket is opened again at once.
		 */
		@Override
		public void onConnectionTypeChanged(ConnectionType type) {
			if (type != ConnectionType.CONNECTION_NONE) executor.execute(Session.this::reconnect);
		}

		// Media starts and stops, subscriptions and the server's mode switch change no tile: the
		// peers' own negotiation carries them.

		@Override
		public void onRemoteParticipantMediaStarted(ParticipantDetails participant) {
		}

		@Override
		public void onRemoteParticipantMediaStopped(ParticipantDetails participant) {
		}

		@Override
		public void onRemoteParticipantSubscribed(ParticipantDetails participant, String subscribedTo) {
		}

		@Override
		public void onRemoteParticipantUnsubscribed(ParticipantDetails participant, String unsubscribedFrom) {
		}

		@Override
		public void onSwitchMode() {
		}

		@Override
		public void onLocalMediaStreamStarted() {
		}

		@Override
		public void onLocalMediaStreamStopped(String sessionId) {
		}

		// The peers' signalling.

		@Override
		public void startLocalMediaStream(String sdpOffer, boolean isBroadcasting) {
			send(ID_PUBLISH, "publishVideo", "sdpOffer", sdpOffer, "isBroadcasting", isBroadcasting);
		}

		@Override
		public void subscribeOnMediaStream(String sdpOffer, String connectionId) {
			send(ID_SUBSCRIBE, "receiveVideoFrom", "sender", connectionId, "sdpOffer", sdpOffer);
		}

		@Override
		public void incomingConnectionResponse(String connectionId, String sdpAnswer) {
			send(ID_INCOMING_RESPONSE, "incomingConnectionResponse", "participantId", connectionId, "sdpAnswer", sdpAnswer);
		}

		@Override
		public void addIceCandidate(String sdpMid, Integer sdpMLineIndex, String connectionId, String candidate) {
			send(ID_ICE_CANDIDATE, "onIceCandidate", "endpointName", connectionId, "candidate", candidate, "sdpMid", sdpMid,
					"sdpMLineIndex", sdpMLineIndex);
		}

		@Override
		public void unsubscribeFromMediaStream(String connectionId) {
			send(ID_UNSUBSCRIBE, "unsubscribeFromVideo", "sender", connectionId);
		}

		@Override
		public void updateSettings(String mediaType, String mediaState) {
			send(ID_SETTINGS, "updateSettings", "mediaType", mediaType, "mediaState", mediaState);
		}

		@Override
		public void onPeerReconnected(String oldParticipantId) {
			send(ID_PEER_RECONNECTED, "peerReconnected", "oldParticipantId", oldParticipantId);
		}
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
			return new Session(context, listener, connectionListener, reconnectListener);
		}
	}
}
