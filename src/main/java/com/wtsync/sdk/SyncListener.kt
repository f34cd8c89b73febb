/*
 * Implemented by the player: two getters supply its position and rate, two calls apply a rate or a
 * seek, and the rest relay sync info, clients, group commands and disconnection.
 */
package com.wtsync.sdk

import com.wtsync.sdk.data.SyncClient
import com.wtsync.sdk.data.SyncInfo

/**
 * The player that SyncSdk keeps in step with its group.
 */
interface SyncListener {
	fun onGetPlayerPosition(): Long
	fun onGetPlaybackRate(): Float
	fun onSetPlaybackRate(rate: Float)
	fun onPlaybackFromPosition(position: Long)
	fun onSyncInfo(syncInfo: SyncInfo)
	fun onClientList(syncClientList: List<SyncClient>)
	fun onSyncGroupPlay(clientId: String)
	fun onSyncGroupPause(clientId: String)
	fun onSyncGroupSeek(clientId: String, position: Long)
	fun onSyncDisconnected()
}
