package com.wtsync.sdk

import android.content.Context

/**
 * Keeps a player in step with the other viewers of a room. SHELL: issue 8 gives it its behaviour.
 */
class SyncSdk private constructor(
	private val context: Context,
	private val accessToken: String,
	private val name: String,
	private val listener: SyncListener
) {

	fun startSync() {
	}

	fun stopSync() {
	}

	fun groupPlay() {
	}

	fun groupPause() {
	}

	fun groupSeek(position: Long) {
	}

	fun groupSeekSuccess(position: Long) {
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
}
