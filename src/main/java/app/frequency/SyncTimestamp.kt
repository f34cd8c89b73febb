package app.frequency

/**
 * The group leader's position at a server time, as the sync server reports it.
 */
data class SyncTimestamp(
    var timestamp: Long = 0L,
    var position: Long = 0L,
    var isLeader: Boolean = false
)
