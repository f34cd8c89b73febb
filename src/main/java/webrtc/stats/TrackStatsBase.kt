/*
 * Track stats base. The constructor's id is dropped, and the id property starts empty.
 */
package webrtc.stats

open class TrackStatsBase(id: String) {
    var id = ""
}
