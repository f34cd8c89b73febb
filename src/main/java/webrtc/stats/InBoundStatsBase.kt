/*
 * Base type for inbound RTP stats. The id argument is not stored.
 */
package webrtc.stats

open class InBoundStatsBase(id: String)
