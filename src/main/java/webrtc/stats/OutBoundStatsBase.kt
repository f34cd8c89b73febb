/*
 * Base type for outbound RTP stats. The id argument is not stored.
 */
package webrtc.stats

open class OutBoundStatsBase(id: String)
