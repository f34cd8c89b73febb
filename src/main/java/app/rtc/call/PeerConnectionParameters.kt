package app.rtc.call

import android.content.Context

/**
 * Peer connection parameters.
 */
data class PeerConnectionParameters(
  val loopback: Boolean = false,
  val videoWidth: Int = 0,
  val videoHeight: Int = 0,
  val videoFps: Int = 0,
  val videoStartBitrate: Int = 0,
  val videoCodec: String? = null,
  val videoCodecHwAcceleration: Boolean = false,
  val audioStartBitrate: Int = 0,
  val audioCodec: String? = null,
  val noAudioProcessing: Boolean = false,
  val disableBuiltInAEC: Boolean = false,
  val disableBuiltInAGC: Boolean = false,
  val disableBuiltInNS: Boolean = false,
  val disableWebRtcAGCAndHPF: Boolean = false,
  val enableRtcEventLog: Boolean = false,
  val context: Context? = null,
  var isCamAvailable: Boolean = true,
  var isMicAvailable: Boolean = true,
)
