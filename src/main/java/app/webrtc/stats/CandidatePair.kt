package app.webrtc.stats

/**
 * File-private, so no code outside this file can create or read it.
 */
private data class CandidatePair(val id: String)
