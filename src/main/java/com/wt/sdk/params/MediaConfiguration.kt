/*
 * Holds process-wide local media settings in one object: a shared EglBase created on first use,
 * switches for the local audio and video tracks, and the capture size and frame rate, which only
 * the two setters change.
 */
package com.wt.sdk.params

import org.webrtc.EglBase

/**
 * The local media settings that every peer of the call shares.
 */
object MediaConfiguration {

	enum class MediaType { AUDIO, VIDEO }

	enum class MediaState { ENABLED, DISABLED }

	enum class CameraPosition { FRONT, BACK }

	val rootEglBase: EglBase by lazy { EglBase.create() }

	var isLocalAudioTrackEnabled = true
	var isLocalVideoTrackEnabled = true

	var mWidthFrame = 640
		private set
	var mHeightFrame = 480
		private set
	var mFrameRate = 30
		private set

	fun setFrameRate(frameRate: Int) {
		mFrameRate = frameRate
	}

	fun setVideoResolution(width: Int, height: Int) {
		mWidthFrame = width
		mHeightFrame = height
	}
}
