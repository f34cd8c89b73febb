package app.rtc.call

import org.webrtc.audio.JavaAudioDeviceModule

// Audio track errors are accepted and not acted upon.
class AudioTrackErrorLogger : JavaAudioDeviceModule.AudioTrackErrorCallback {

  override fun onWebRtcAudioTrackInitError(errorMessage: String) {
  }
  /**
   * Start errors also carry an error code, which is dropped along with the message.
   */
  override fun onWebRtcAudioTrackStartError(
    errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
    errorMessage: String
  ) {
  }

  override fun onWebRtcAudioTrackError(errorMessage: String) {
  }
}
