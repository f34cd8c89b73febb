package com.wtsync.sdk.data

/**
 * A viewer of the sync group, as the sync server lists it.
 */
data class SyncClient(
	var id: String = "",
	var name: String = ""
)
