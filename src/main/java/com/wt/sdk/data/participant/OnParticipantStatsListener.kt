/*
 * Gets each stats report on the main thread, with its participant.
 */
package com.wt.sdk.data.participant

import org.json.JSONObject

interface OnParticipantStatsListener {
	fun onStats(stats: JSONObject?, participant: Participant)
}
