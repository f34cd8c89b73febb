package com.wtsync.sdk.data

/**
 * How far this player is from the group leader (delta, in ms) and how close to it (accuracy, in %).
 */
data class SyncInfo(
	var delta: Long = 0L,
	var accuracy: Float = 0.0f
)
