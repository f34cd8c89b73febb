package app.rtc.call

import org.json.JSONObject

/**
 * Receives each stats report of a peer.
 */
interface StatsListener {
  fun onStatsReport(jsonStats: JSONObject?)
}
