package com.wt.sdk

import android.content.Context
import android.util.AttributeSet
import com.wt.sdk.params.MediaConfiguration
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The view that shows a participant's video.
 */
class VideoRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceViewRenderer(context, attrs) {

	private var initialized = false

	/**
	 * The view is set up on the shared EGL context the first time it shows a track.
	 */
	fun show(track: VideoTrack) {
		if (!initialized) {
			init(MediaConfiguration.rootEglBase.eglBaseContext, null)
			initialized = true
		}
		track.addSink(this)
	}
}
