package com.wtsync.sdk

import android.content.Context
import android.os.Handler
import android.util.Log
import app.frequency.Frequency
import app.frequency.SyncTimestamp
import app.headers.ValueSource
import app.sync.SyncSocketListener
import com.wtsync.sdk.data.SyncClient
import com.wtsync.sdk.data.SyncInfo
import org.json.JSONObject
import websocket.DefaultWebSocketClient
import websocket.WebSocketClient
import websocket2.WebSocketConfigFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Keeps a player in step with the other viewers of a room, through the sync server that the
 * token names. Every Frequency.seconds it asks the server for its time (timestamp) and reports
 * the player's position at that server time (synchronize); the server answers with the group
 * leader's last position and the server time it was taken at. The leader's position now is that
 * position plus the server time passed since, and delta = leader's position now - the player's
 * position (ms, above 0 when behind):
 * - |delta| <= IN_STEP_MS (100 ms): in step, the rate goes back to 1;
 * - |delta| >= SEEK_MS (3 s): the player seeks to the leader's position;
 * - between: the rate that closes the gap by the next synchronisation, 1 + delta / period, kept
 *   within MIN_RATE..MAX_RATE (0.5..1.5).
 * accuracy is 100 % at delta 0 and falls to 0 % at SEEK_MS. A player that reports position 0
 * (paused or not ready) is left alone. The leader itself only plays at rate 1.
 * Outgoing messages are {"type": ..., "data": {...}}: timestamp, synchronize {position,
 * timestamp}, sync_group_play, sync_group_pause, set_group_position {position}. The viewer's
 * name goes into the server's address URL-encoded. Every listener call comes on the main thread.
 */
class SyncSdk private constructor(
	private val context: Context,
	private val accessToken: String,
	private val name: String,
	private val listener: SyncListener
) {
	private val main = Handler(context.mainLooper)
	private val executor = Executors.newSingleThreadScheduledExecutor()
	private var socket: WebSocketClient? = null
	private var frequency = Frequency()
	private var ticks: ScheduledFuture<*>? = null
	private var stopped = false
	private var disconnected = false
	private var requestedAt = 0L
	// the server's clock minus this one
	private var offset = 0L

	private val events = object : SyncSocketListener {
		override fun onOpen(openInfo: ValueSource?) = post { schedule(0) }

		override fun onClose(code: Int, reason: String?, remote: Boolean) = post { disconnect() }

		// The connection broke (-1, 1006): it is made again after a period, unless stopSync ended it.
		override fun onReconnecting() = post {
			if (stopped) disconnect() else main.postDelayed({ if (!stopped) socket?.connect() }, periodMs())
		}

		override fun onError(exception: Exception?) {
			Log.w("SyncSdk", exception)
		}

		override fun onFrequencyResponse(frequency: Frequency) = post {
			this@SyncSdk.frequency = frequency
			schedule(0)
		}

		override fun onClientListResponse(clients: List<SyncClient>) = post { listener.onClientList(clients) }

		override fun onSyncGroupPause(senderId: String?) = post { listener.onSyncGroupPause(senderId.orEmpty()) }

		override fun onSyncGroupPlay(senderId: String?) = post { listener.onSyncGroupPlay(senderId.orEmpty()) }

		override fun onSyncGroupPosition(senderId: String?, position: Long?) {
			if (position != null) post { listener.onSyncGroupSeek(senderId.orEmpty(), position) }
		}

		override fun onSyncTimestampResponse(timestamp: Long) = post {
			val now = System.currentTimeMillis()
			// the server read its clock halfway through the round trip
			offset = timestamp - (requestedAt + now) / 2
			val position = listener.onGetPlayerPosition()
			if (position > 0) send("synchronize", JSONObject().put("position", position).put("timestamp", now + offset))
		}

		override fun onSynchronizeResponse(syncTimestamp: SyncTimestamp) = post { follow(syncTimestamp) }
	}

	fun startSync() {
		val info = WebSocketConfigFactory.buildConnectionInfo(accessToken, WebSocketConfigFactory.decodeJwtPayload(accessToken), name)
		socket = DefaultWebSocketClient(info.wsUrl, executor, events).apply { connect() }
	}

	fun stopSync() {
		stopped = true
		ticks?.cancel(false)
		socket?.disconnect()
	}

	fun groupPlay() {
		send("sync_group_play")
	}

	fun groupPause() {
		send("sync_group_pause")
	}

	fun groupSeek(position: Long) {
		send("set_group_position", JSONObject().put("position", position))
		schedule(periodMs())
	}

	/**
	 * The player has taken the group's seek: the next synchronisation waits a full period, so that
	 * no viewer reports a position from before the seek.
	 */
	fun groupSeekSuccess(position: Long) {
		schedule(periodMs())
	}

	private fun follow(leader: SyncTimestamp) {
		val position = listener.onGetPlayerPosition()
		val rate = listener.onGetPlaybackRate()
		if (position <= 0 || stopped) return
		if (leader.isLeader) {
			if (rate != 1f) listener.onSetPlaybackRate(1f)
			return
		}
		val delta = leader.position + (System.currentTimeMillis() + offset - leader.timestamp) - position
		listener.onSyncInfo(SyncInfo(delta, 100f * (1f - abs(delta).toFloat() / SEEK_MS).coerceAtLeast(0f)))
		when {
			abs(delta) <= IN_STEP_MS -> if (rate != 1f) listener.onSetPlaybackRate(1f)
			abs(delta) >= SEEK_MS -> listener.onPlaybackFromPosition(position + delta)
			else -> listener.onSetPlaybackRate((1f + delta.toFloat() / periodMs()).coerceIn(MIN_RATE, MAX_RATE))
		}
	}

	/** Synchronises after [delay] ms and then every period. */
	private fun schedule(delay: Long) {
		if (stopped || disconnected) return
		ticks?.cancel(false)
		ticks = executor.scheduleWithFixedDelay({ post(::tick) }, delay, periodMs(), TimeUnit.MILLISECONDS)
	}

	private fun tick() {
		if (stopped) return
		requestedAt = System.currentTimeMillis()
		send("timestamp")
	}

	private fun disconnect() {
		ticks?.cancel(false)
		if (!disconnected) listener.onSyncDisconnected()
		disconnected = true
		executor.shutdown()
	}

	private fun periodMs() = frequency.seconds * 1000L

	private fun send(type: String, data: JSONObject = JSONObject()) {
		socket?.send(JSONObject().put("type", type).put("data", data).toString())
	}

	private fun post(task: () -> Unit) {
		main.post(task)
	}

	class SyncSdkBuilder {
		private var accessToken = ""
		private var name = ""
		private var listener: SyncListener? = null

		fun accessToken(accessToken: String) = apply { this.accessToken = accessToken }

		fun name(name: String) = apply { this.name = name }

		fun syncListener(listener: SyncListener) = apply { this.listener = listener }

		fun build(context: Context): SyncSdk = SyncSdk(context, accessToken, name, requireNotNull(listener))
	}

	private companion object {
		const val IN_STEP_MS = 100L
		const val SEEK_MS = 3000L
		const val MIN_RATE = 0.5f
		const val MAX_RATE = 1.5f
	}
}
