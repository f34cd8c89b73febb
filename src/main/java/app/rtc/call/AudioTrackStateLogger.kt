package app.rtc.call

import org.webrtc.audio.JavaAudioDeviceModule

// Audio track starts and stops are accepted and not acted upon.
class AudioTrackStateLogger : JavaAudioDeviceModule.AudioTrackStateCallback {

  override fun onWebRtcAudioTrackStart() {
  }

  override fun onWebRtcAudioTrackStop() {
  }
}
