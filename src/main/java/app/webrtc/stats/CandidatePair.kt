/*
 * Holds a candidate pair identified by nothing more than its id string.
 */
package app.webrtc.stats

data class CandidatePair(val id: String)
