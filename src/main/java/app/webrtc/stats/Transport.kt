/*
 * Holds a transport identified by nothing more than its id string.
 */
package app.webrtc.stats

data class Transport(val id: String)
