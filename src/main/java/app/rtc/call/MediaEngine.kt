/*
 * Builds and owns the WebRTC objects for a call on this device: a peer connection factory, one
 * microphone track, one camera track and the peer connections that carry them. The constructor
 * picks a camera and queues the factory build on the executor. Until that task has run, the track
 * getters return null and new peers get no connection. Tracks are built lazily on first request
 * and then shared by every peer that attaches them. Camera switching, format changes and teardown
 * are queued on the same executor as the factory build.
 */
package app.rtc.call

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.wt.sdk.params.MediaConfiguration
import ice.config.IceServer
import java.util.concurrent.ExecutorService
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.voiceengine.WebRtcAudioUtils

/**
 * The context is used for permission checks, camera enumeration, capturer setup and the audio
 * device module.
 */
class MediaEngine(
    private val context: Context,
    private val executor: ExecutorService
) {

    /**
     * Null until the init task finishes and again after release(); the track getters test it
     * before touching the lazy tracks.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Only its noAudioProcessing flag is read, when the audio track is first built.
     */
    private var audioProcessingOptions = PeerConnectionParameters()
    /**
     * Set by createVideoCapturer to match the chosen camera, then toggled by each completed
     * switch.
     */
    private var cameraPosition = MediaConfiguration.CameraPosition.FRONT

    /**
     * Overwritten by every createRtcConfiguration call; each lazy track takes whichever id was
     * last written when it is first built.
     */
    private var audioTrackId = "audio"
    private var videoTrackId = "video"

    /**
     * Filled by setIceServers and passed into every RTCConfiguration built afterwards.
     */
    private val iceServers = mutableListOf<PeerConnection.IceServer>()

    init {
        // The camera is chosen on the calling thread, before the factory exists.
        videoCapturer = createVideoCapturer()

        executor.execute {
            // initialize must run before the factory builder is used, so both sit in the same
            // task.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(true)
                    .createInitializationOptions()
            )

            val options = PeerConnectionFactory.Options()

            val audioTrackErrorLogger = AudioTrackErrorLogger()
            val audioTrackState = AudioTrackStateLogger()

            // Requests the hardware echo canceler and noise suppressor, and routes playback errors
            // and state changes to the two loggers.
            val adm: AudioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioTrackErrorCallback(audioTrackErrorLogger)
                .setAudioTrackStateCallback(audioTrackState).createAudioDeviceModule()

            // The encoder and decoder factories share the root EGL context with the capture
            // helper; the two true flags enable the Intel VP8 encoder and H.264 High Profile.
            val factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(
                        MediaConfiguration.rootEglBase.eglBaseContext, true, true
                    )
                )
                .setVideoDecoderFactory(
                    DefaultVideoDecoderFactory(
                        MediaConfiguration.rootEglBase.eglBaseContext
                    )
                ).createPeerConnectionFactory()
            adm.release()
            // Assigned last, so the getters and peer creation see a non-null factory only once it
            // is fully built.
            peerConnectionFactory = factory
        }
    }

    fun switchCamera() {
        // videoSource is set only while the lazy video track is built, so switching does nothing
        // before that.
        if (videoSource == null) return
        if (videoCapturer == null) return
        if (videoCapturer !is CameraVideoCapturer) return

        executor.execute {
            (videoCapturer as CameraVideoCapturer).switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                // cameraPosition flips only once a switch is done; a failed one leaves it.
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    // isFrontCamera is ignored and the stored value is toggled, so FRONT becomes
                    // BACK and BACK becomes FRONT.
                    cameraPosition = if (cameraPosition == MediaConfiguration.CameraPosition.BACK) {
                        MediaConfiguration.CameraPosition.FRONT
                    } else {
                        MediaConfiguration.CameraPosition.BACK
                    }
                }
                // Errors reach no caller.
                override fun onCameraSwitchError(errorDescription: String?) {}
            })
        }
    }

    fun attachTracks(peer: BasePeer) {
        // The first getAudioTrack call here may build the track, and the permission is checked
        // again at each attach.
        if (getAudioTrack() != null && hasAudioPermission()) {
            // The enabled state is copied from MediaConfiguration at attach time; later changes to
            // the flag do not reach tracks that are already attached.
            getAudioTrack()?.setEnabled(MediaConfiguration.isLocalAudioTrackEnabled)
            getAudioTrack()?.let {
                peer.audioTrack = it
                // If addTrack throws, the error is only printed and peer.audioTrack stays set.
                try {
                    peer.peerConnection?.addTrack(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (getVideoTrack() != null && hasCameraPermission()) {
            getVideoTrack()?.setEnabled(MediaConfiguration.isLocalVideoTrackEnabled)
            getVideoTrack()?.let {
                peer.videoTrack = it
                // Video goes through the peer's own addLocalVideoTrack, not addTrack as audio
                // does.
                peer.addLocalVideoTrack()
            }
        }
    }

    fun createPeerConnection(connectionId: String, listener: ParticipantListener?): ParticipantPeer {
        // The peer is also the observer of its own connection, so the connection's callbacks land
        // on it.
        val participantPeer = ParticipantPeer(connectionId, executor)
        participantPeer.listener = listener
        // createRtcConfiguration rewrites the track ids before attachTracks, so a track first
        // built by this attach is named after this connectionId. If the factory is not built yet,
        // the connection stays null.
        participantPeer.peerConnection =
            peerConnectionFactory?.createPeerConnection(createRtcConfiguration(connectionId), participantPeer)
        attachTracks(participantPeer)
        return participantPeer
    }

    /**
     * A remote peer that sends the local tracks as well as receiving.
     */
    fun createOfferingPeer(connectionId: String, mediaSession: MediaSession?): OfferingPeer {
        val offeringPeer = OfferingPeer(connectionId, executor)
        offeringPeer.mediaSession = mediaSession
        offeringPeer.peerConnection =
            peerConnectionFactory?.createPeerConnection(createRtcConfiguration(connectionId), offeringPeer)
        attachTracks(offeringPeer)
        return offeringPeer
    }

    /**
     * A receive-only remote peer: no local track is attached.
     */
    fun createAnsweringPeer(connectionId: String, mediaSession: MediaSession?): AnsweringPeer {
        // No tracks are attached, yet createRtcConfiguration still overwrites the stored track
        // ids.
        val answeringPeer = AnsweringPeer(connectionId, executor)
        answeringPeer.mediaSession = mediaSession
        answeringPeer.peerConnection =
            peerConnectionFactory?.createPeerConnection(createRtcConfiguration(connectionId), answeringPeer)
        return answeringPeer
    }

    /**
     * The call server's list replaces the ICE servers of every peer connection made after it.
     */
    fun setIceServers(servers: List<IceServer>) {
        // Clearing first makes each call a replacement; an empty list leaves later connections
        // with no ICE servers.
        iceServers.clear()
        for (server in servers) {
            // Each server keeps its own URL list, user name and password.
            iceServers.add(
                PeerConnection.IceServer.builder(server.urlsList)
                    .setUsername(server.user)
                    .setPassword(server.pass)
                    .createIceServer()
            )
        }
    }

    fun createRtcConfiguration(connectionId: String): PeerConnection.RTCConfiguration {
        // Local track ids are derived from the connection id
        videoTrackId = "id$connectionId"
        // For example, connectionId "42" gives "id42" for both audio and video.
        audioTrackId = "id$connectionId"

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // MAXCOMPAT gathers ICE candidates separately for each media type in use.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT
        return rtcConfig
    }

    fun release() {
        // Teardown runs on the executor, after any tasks queued before it.
        executor.execute {
            try {
                audioSource?.dispose()
                audioSource = null

                // Capture stops before the capturer is disposed, and the capture helper is
                // disposed only after the capturer that used it.
                videoCapturer?.stopCapture()
                videoCapturer?.dispose()
                videoCapturer = null
                surfaceTextureHelper?.dispose()
                surfaceTextureHelper = null

                videoSource?.dispose()
                videoSource = null

                // The factory goes last because the sources were created from it.
                peerConnectionFactory?.dispose()
                peerConnectionFactory = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Evaluated once, on the first getAudioTrack() after the factory is built. If permission is
     * missing at that moment, null is kept for the engine's lifetime.
     */
    private val audioTrack: Lazy<AudioTrack?> = lazy {
        // Permission is checked only at this first evaluation.
        if (hasAudioPermission()) {
            audioSource = peerConnectionFactory?.run {
                val audioConstraints = MediaConstraints()
                // With noAudioProcessing set, echo cancellation, gain control, high-pass filtering
                // and noise suppression are all forced off for this source.
                if (audioProcessingOptions.noAudioProcessing) {
                    audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "false"))
                    audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
                    audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "false"))
                    audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "false"))
                }

                // These static settings switch to WebRTC's software echo canceler and noise
                // suppressor when the device reports support.
                if (WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
                    WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
                }

                if (WebRtcAudioUtils.isNoiseSuppressorSupported()) {
                    WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
                }

                // run returns this source, which becomes audioSource; if the factory is null,
                // audioSource is null.
                createAudioSource(audioConstraints)
            }

            // The track is named with audioTrackId as it stands at this first evaluation.
            peerConnectionFactory?.createAudioTrack(audioTrackId, audioSource)
        } else {
            null
        }
    }

    /**
     * Evaluated once, like audioTrack. Without a source or capturer, the cached value is null.
     */
    private val videoTrack: Lazy<VideoTrack?> = lazy {
        if (hasCameraPermission()) {
            // The capture helper is made before the source and is disposed again if no source can
            // be created.
            surfaceTextureHelper = SurfaceTextureHelper.create(
                "VideoCaptureThread",
                MediaConfiguration.rootEglBase.eglBaseContext
            )
            videoSource = peerConnectionFactory?.createVideoSource(false)
            val source = videoSource
            if (source == null) {
                surfaceTextureHelper?.dispose()
                null
            } else {
                // With no capturer, let yields null, so null is cached while videoSource stays
                // set.
                videoCapturer?.let {
                    // Frames from the capturer go to the source through its capturer observer.
                    it.initialize(surfaceTextureHelper, context, source.capturerObserver)
                    // Capture starts at the width, height and frame rate held in
                    // MediaConfiguration.
                    videoCapturer?.startCapture(
                        MediaConfiguration.mWidthFrame,
                        MediaConfiguration.mHeightFrame,
                        MediaConfiguration.mFrameRate
                    )
                    peerConnectionFactory?.createVideoTrack(videoTrackId, videoSource)
                }
            }
        } else {
            null
        }
    }

    fun getAudioTrack(): AudioTrack? {
        // Checking the factory first keeps the lazy value from being computed before the factory
        // exists, which would cache null for good.
        return if (peerConnectionFactory == null) null else audioTrack.value
    }

    fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun getVideoTrack(): VideoTrack? {
        return if (peerConnectionFactory == null) null else videoTrack.value
    }

    fun createVideoCapturer(): VideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val deviceNames = enumerator.deviceNames

        // The first front-facing camera wins; a back camera is used only when no front one exists.
        for (deviceName in deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                cameraPosition = MediaConfiguration.CameraPosition.FRONT
                // No event handler is passed to the capturer.
                videoCapturer = enumerator.createCapturer(deviceName, null)
                return videoCapturer
            }
        }

        for (deviceName in deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                cameraPosition = MediaConfiguration.CameraPosition.BACK
                videoCapturer = enumerator.createCapturer(deviceName, null)
                return videoCapturer
            }
        }
        // With no camera at all, the current field is returned, which is null when init calls
        // this.
        return videoCapturer
    }

    fun setFrameRate(frameRate: Int) {
        executor.execute {
            // videoSource is set only inside the lazy video track, so this passes only after that
            // track has been built and is non-null.
            if (videoCapturer != null && videoSource != null && videoTrack.value != null) {
                var newFrameRate = frameRate
                // Zero or a negative rate falls back to the configured one: setFrameRate(0) with
                // mFrameRate 30 keeps 30.
                if (newFrameRate <= 0) {
                    newFrameRate = MediaConfiguration.mFrameRate
                }
                // The source scales frames to this format while the capturer keeps capturing as
                // before; the new rate is saved only after this call.
                videoSource?.adaptOutputFormat(
                    MediaConfiguration.mWidthFrame,
                    MediaConfiguration.mHeightFrame,
                    newFrameRate
                )
                MediaConfiguration.setFrameRate(newFrameRate)
            }
        }
    }

    fun setResolution(width: Int, height: Int) {
        executor.execute {
            if (videoCapturer != null && videoSource != null && videoTrack.value != null) {
                var newWidth = width
                var newHeight = height

                // Each dimension falls back separately: setResolution(1280, 0) with mHeightFrame
                // 720 gives 1280x720.
                if (newWidth <= 0) {
                    newWidth = MediaConfiguration.mWidthFrame
                }
                if (newHeight <= 0) {
                    newHeight = MediaConfiguration.mHeightFrame
                }

                // The capture format changes at the camera and keeps the stored frame rate.
                videoCapturer?.changeCaptureFormat(
                    newWidth,
                    newHeight,
                    MediaConfiguration.mFrameRate
                )
                MediaConfiguration.setVideoResolution(newWidth, newHeight)
            }
        }
    }
}
