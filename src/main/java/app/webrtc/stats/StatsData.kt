/*
 * Pairs a bytes-received flag with optional, possibly null, JSON statistics.
 */
package app.webrtc.stats

import org.json.JSONObject

data class StatsData(
	val isBytesReceived: Boolean,
	val jsonStats: JSONObject?
)
