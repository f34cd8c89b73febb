/*
 * Runs one live room screen that plays an HLS stream in ExoPlayer, shows video session
 * participants through ParticipantsAdapter, and keeps group playback aligned through SyncSdk.
 * onCreate reads the display name, stream URL and session state from the intent. A non-zero state
 * asks LiveStudioPresenter for credentials, and its token callbacks build and connect the Session
 * and start the SyncSdk. The player buttons act on the local player and also send group play,
 * pause and seek commands, while sync callbacks drive the local player. Positions exchanged with
 * the group include the timeline window start, and local seeks subtract it. Room buttons, and
 * onResume when a shared preference flag is set, replace this activity with a room activity.
 */
package com.android.wt.livestudio.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.wt.livestudio.R
import com.android.wt.livestudio.util.showError
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.wt.sdk.Session
import com.wt.sdk.SessionConnectionListener
import com.wt.sdk.SessionError
import com.wt.sdk.SessionListener
import com.wt.sdk.SessionReconnectListener
import com.wt.sdk.data.participant.Participant
import com.wt.sdk.params.MediaConfiguration
import com.wtsync.sdk.SyncListener
import com.wtsync.sdk.SyncSdk
import com.wtsync.sdk.data.SyncClient
import com.wtsync.sdk.data.SyncInfo

import java.net.CookieManager
import java.net.CookiePolicy
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

/**
 * Serves as the presenter's view and as the listener for sync, session, connection, reconnection,
 * camera switch, player and media source events, so every one of those callbacks runs on this
 * activity.
 */
class ThirdLiveStudioActivity: AppCompatActivity(), LiveStudioView, SyncListener, SessionListener,
    SessionConnectionListener, SessionReconnectListener, ParticipantsAdapter.SwitchCamCallback, Player.Listener,
    MediaSourceEventListener {

    // WT
    private var mDisplayName: String = ""
    /**
     * Set by onWTTokenReceived and read once, by initSession, to connect.
     */
    private var mWTToken: String = ""
    /**
     * Built during field initialization, before onCreate runs, with this activity passed for both
     * arguments.
     */
    private val mPresenter = LiveStudioPresenter(this, this)
    /**
     * Null until a WT token arrives, and set back to null by onDisconnected and onDestroy, so
     * every use of it is a null-checked call.
     */
    private var mSession: Session? = null

    // SYNC
    private var mSyncToken: String = ""
    /**
     * Null until a sync token arrives, and cleared along with the session, so group commands sent
     * before then are skipped.
     */
    private var mSyncSdk: SyncSdk? = null

    // Views
    private lateinit var mConnectionState: AppCompatTextView
    private lateinit var mRecyclerViewers: RecyclerView
    private lateinit var player: StyledPlayerView
    /**
     * Points to the same view as player, found again in initPlayer. This is the reference that is
     * given the ExoPlayer and cleared in onDestroy.
     */
    private var mExoPlayerView: StyledPlayerView? = null
    private lateinit var btnPlay: AppCompatImageView
    private lateinit var btnPause: AppCompatImageView
    private lateinit var btnShare: AppCompatImageView
    private lateinit var viewVolumeUp: View
    private lateinit var viewVolumeMute: View
    private lateinit var viewVolumeDown: View
    private lateinit var btnRoom1: AppCompatButton
    private lateinit var btnRoom2: AppCompatButton
    private lateinit var btnRoom3: AppCompatButton
    private lateinit var btnLeft: AppCompatButton
    private lateinit var constraintStream: ConstraintLayout

    /**
     * Holds the remembered unmuted volume under main_content_key and the session_connection_key
     * flag. onConnected sets the flag, and onResume and resetSessionState clear it.
     */
    private var sharedPref: SharedPreferences? = null
    private var mStreamLink: String = ""
    private var mReconnectTimer: Timer? = null
    /**
     * Maps a participant id to its pending removal task. Putting a new task returns the one it
     * replaces so that it can be cancelled, and onParticipantReconnected removes and cancels a
     * task by the old id.
     */
    private val mReconnectTasks = HashMap<String, TimerTask>()
    /**
     * Read from the intent. The three open helpers send 11, 22 and 33, and 0 means no credentials
     * are requested. The value is also appended to the shared link.
     */
    private var mSessionState: Int = 0
    /**
     * Shared by the 500 ms poll, which switches its time zone on every tick. It is only used
     * inside runOnUiThread.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private var mParticipantsAdapter: ParticipantsAdapter? = null
    /**
     * The last position in timeline terms, window start included. getPlayerCalculatedPosition and
     * the skip buttons write it.
     */
    private var mCalculatedCurrentPosition: Long = 0
    private lateinit var mExoPlayer: ExoPlayer
    private var mTimer: Timer? = null
    /**
     * The last audible stream volume, restored on unmute. It starts from the saved preference, or
     * 5 when nothing was saved.
     */
    private var mVolume: Int? = 0
    private var mAudioManager: AudioManager? = null
    /**
     * Created with the activity and cancelled only in onDestroy. A cancelled Timer rejects new
     * tasks, so nothing may schedule on it after that.
     */
    private var mConnectionStateTimer: Timer = Timer("MainActivityConnectionThread")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_studio)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must be assigned before setVolumeMuteUnmuteState runs below, because that method
        // dereferences it with !!.
        mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val extras = intent.extras
        // toString on a missing extra gives the text "null" rather than a Kotlin null, so neither
        // mDisplayName nor mStreamLink is ever null.
        mDisplayName = extras?.get("display_name_code").toString()
        mStreamLink = extras?.get("video_url").toString()
        // The intent must carry an extras bundle or this throws. A bundle without the key gives 0.
        mSessionState = extras?.getInt("session_state_key", 0)!!
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        mVolume = sharedPref?.getInt("main_content_key", 5)
        setVolumeMuteUnmuteState()

        mConnectionState = findViewById(R.id.txt_connection_state)
        // The player is built before initPlayer because mExoPlayer is lateinit and is read by the
        // listeners registered later.
        mExoPlayer = SimpleExoPlayer.Builder(this).build()
        mRecyclerViewers = findViewById(R.id.recycler_participants)
        mParticipantsAdapter = ParticipantsAdapter(this)
        mRecyclerViewers.adapter = mParticipantsAdapter
        player = findViewById(R.id.player)
        constraintStream = findViewById(R.id.constraint_stream)
        btnRoom1 = findViewById(R.id.btn_room1)
        btnRoom2 = findViewById(R.id.btn_room2)
        btnRoom3 = findViewById(R.id.btn_room3)
        btnLeft = findViewById(R.id.btn_left)
        // Runs only after every view it constrains has been found, because the constraint methods
        // read their ids.
        setContentDependsOnConfiguration(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)

        // Each room button clears the shared connection flag and the local media state first, then
        // replaces this activity with the chosen room's activity.
        btnRoom1.setOnClickListener {
            resetSessionState()
            openFirstLiveStudioActivity()
        }

        btnRoom2.setOnClickListener {
            resetSessionState()
            openSecondLiveStudioActivity()
        }

        btnRoom3.setOnClickListener {
            resetSessionState()
            openThirdLiveStudioActivity()
        }

        // Opens FirstLiveStudioActivity with state 0, so that screen requests no credentials.
        // openLiveStudioActivity writes the same name and URL extras again.
        btnLeft.setOnClickListener {
            resetSessionState()
            val intent = Intent(this, FirstLiveStudioActivity::class.java)
            intent.putExtra("display_name_code", mDisplayName)
            intent.putExtra("video_url", mStreamLink)
            intent.putExtra("session_state_key", 0)
            openLiveStudioActivity(intent)
        }
        // Disables the button for the room this screen was opened for. Any other value leaves all
        // three buttons enabled.
        when (mSessionState) {
            11 ->  btnRoom1.isEnabled = false
            22 ->  btnRoom2.isEnabled = false
            33 ->  btnRoom3.isEnabled = false
        }
        // Credentials are fetched only for a room state. The presenter's token callbacks then
        // start the session and the sync client, each on its own.
        if (mSessionState != 0) {
            mPresenter.getSessionsCredentials(mStreamLink, mSessionState.toString())
        }
        initPlayer()
        btnLeft.requestFocus()
    }

    /**
     * Empties the participant list, disconnects the session and stops sync, but leaves mSession
     * and mSyncSdk assigned.
     */
    private fun clearResources() {
        mParticipantsAdapter?.clearParticipants()
        mSession?.disconnect()
        mSyncSdk?.stopSync()
    }

    /**
     * The WT and sync tokens arrive through separate callbacks, so the session and the sync client
     * can start in either order.
     */
    override fun onWTTokenReceived(wtToken: String) {
        mWTToken = wtToken
        initSession()
    }

    override fun onSyncTokenReceived(syncToken: String) {
        mSyncToken = syncToken
        initSyncSdk()
    }

    override fun onError(error: String) {
        showError(this, error)
    }

    /**
     * Registers this activity for connection and reconnection callbacks, builds the session
     * against the application context, then sets the display name and connects with the stored
     * token.
     */
    private fun initSession() {
        val builder = Session
                .SessionBuilder(this)
            .setConnectionListener(this)
            .setReconnectListener(this)

        mSession = builder.build(applicationContext)
        mSession?.displayName = mDisplayName
        mSession?.connect(mWTToken)
    }

    /**
     * Reapplies the stream and participant layout whenever the orientation changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setContentDependsOnConfiguration(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * Clones the current constraints, rewires them for the orientation and applies them, then
     * updates the adapter and the list. Portrait fills the constrained width with a two-column
     * grid, and landscape uses a fixed-width single column beside the player.
     */
    private fun setContentDependsOnConfiguration(isPortraitOrientation: Boolean) {
        val streamConstraintSet = ConstraintSet()
        streamConstraintSet.clone(constraintStream)
        if (isPortraitOrientation) setPortraitOrientationStreamView(streamConstraintSet)
        else setLandscapeOrientationStreamView(streamConstraintSet)
        streamConstraintSet.applyTo(constraintStream)
        mParticipantsAdapter?.setOrientation(isPortraitOrientation)
        // Every row is rebound after the adapter has been given the new orientation.
        mParticipantsAdapter?.notifyDataSetChanged()
        mRecyclerViewers.layoutParams.width = if (isPortraitOrientation) {
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        } else {
            getRecyclerLandscapeWidth()
        }

        // A new layout manager is assigned each time: a two-column grid in portrait and a vertical
        // list in landscape.
        mRecyclerViewers.layoutManager =
            if (isPortraitOrientation) GridLayoutManager(this, 2) else LinearLayoutManager(this)
    }

    /**
     * Puts the player left of the participant list and above the left button, replacing its 16:9
     * ratio, and lets the list span the full parent height. It sets the same anchors as the
     * portrait method, so either method can follow the other.
     */
    private fun setLandscapeOrientationStreamView(streamConstraintSet: ConstraintSet) {
        streamConstraintSet.connect(
            player.id,
            ConstraintSet.END,
            mRecyclerViewers.id,
            ConstraintSet.START
        )
        streamConstraintSet.connect(player.id, ConstraintSet.BOTTOM, btnLeft.id, ConstraintSet.TOP)
        streamConstraintSet.setDimensionRatio(player.id,"0")

        streamConstraintSet.connect(
            mRecyclerViewers.id,
            ConstraintSet.START,
            player.id,
            ConstraintSet.END
        )
        streamConstraintSet.connect(
            mRecyclerViewers.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        streamConstraintSet.connect(
            mRecyclerViewers.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )
        streamConstraintSet.connect(
            btnLeft.id,
            ConstraintSet.END,
            mRecyclerViewers.id,
            ConstraintSet.START
        )
    }

    /**
     * Stretches the player across the parent at 16:9 with no bottom anchor, stacks the list below
     * it down to the left button, and lets that button reach the parent end. Each anchor that the
     * landscape method sets is overwritten here.
     */
    private fun setPortraitOrientationStreamView(streamConstraintSet: ConstraintSet) {
        streamConstraintSet.connect(
            player.id, ConstraintSet.END,
            ConstraintSet.PARENT_ID, ConstraintSet.END
        )
        streamConstraintSet.clear(player.id, ConstraintSet.BOTTOM)
        streamConstraintSet.setDimensionRatio(player.id,"16:9")

        streamConstraintSet.connect(
            mRecyclerViewers.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START
        )
        streamConstraintSet.connect(
            mRecyclerViewers.id,
            ConstraintSet.TOP,
            player.id,
            ConstraintSet.BOTTOM
        )
        streamConstraintSet.connect(
            mRecyclerViewers.id,
            ConstraintSet.BOTTOM,
            btnLeft.id,
            ConstraintSet.TOP
        )
        streamConstraintSet.connect(
            btnLeft.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
    }

    /**
     * Example: a display 1080 px tall with a 72 px status bar gives (1080 - 72) / 3 = 336 px for
     * the list width in landscape.
     */
    private fun getRecyclerLandscapeWidth(): Int {
        val display: Display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val displayHeight: Int = size.y
        return (displayHeight - getStatusBarHeight()) / 3
    }

    /**
     * Looks up the platform status bar dimension by name and returns 0 when the resource id is not
     * found.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) result = resources.getDimensionPixelSize(resourceId)
        return result
    }

    /**
     * Builds the sync client with this activity as its listener and starts it at once. Group
     * commands from the player buttons are skipped until this has run.
     */
    private fun initSyncSdk() {
        mSyncSdk = SyncSdk.SyncSdkBuilder()
            .accessToken(mSyncToken)
            .name(mDisplayName)
            .syncListener(this)
            .build(this)

        mSyncSdk?.startSync()
    }

    /**
     * Binds the player to the view and starts loading the stream. Only when the audio manager
     * exists does it assign btnShare and the other lateinit controls and wire them, and onResume
     * later reads btnShare.
     */
    private fun initPlayer() {
        val defaultCookieManager = CookieManager()
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)

        mExoPlayerView = findViewById(R.id.player)
        mExoPlayer.addListener(this)
        // playWhenReady makes playback begin as soon as the prepare call in onPlay has buffered
        // enough.
        mExoPlayer.playWhenReady = true
        mExoPlayerView?.player = mExoPlayer

        onPlay(mStreamLink)

        if (mAudioManager != null) {
            // Views
            btnShare = findViewById(R.id.btn_share_stream)
            btnPlay = findViewById(R.id.btn_player_play)
            btnPause = findViewById(R.id.btn_player_pause)
            viewVolumeUp = findViewById(R.id.volume_up_container)
            viewVolumeDown = findViewById(R.id.volume_down_container)
            viewVolumeMute = findViewById(R.id.volume_mute_container)
            val btnNext: AppCompatImageView = findViewById(R.id.btn_player_next)
            val btnPrevious: AppCompatImageView = findViewById(R.id.btn_player_previous)
            val volumeSeek: SeekBar = findViewById(R.id.volume_seek)

            // The seek bar range matches the music stream's volume steps. The poll in onPlay moves
            // its progress to follow volume changes made elsewhere.
            volumeSeek.max = mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            volumeSeek.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            volumeSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags change the volume. The poll's own progress updates arrive
                    // with fromUser false and are ignored.
                    if (fromUser) {
                        mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                        // Zero is never saved, so a later unmute restores the last audible level.
                        if (progress > 0) {
                            mVolume = progress
                            saveVolumeLevel(mVolume!!)
                        }
                        setVolumeMuteUnmuteState()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            btnShare.setOnClickListener {
                shareLink()
            }

            // Play and pause act on the local player, send the same action to the group, and then
            // swap which of the two buttons is visible.
            btnPlay.setOnClickListener {
                mExoPlayer.play()
                mSyncSdk?.groupPlay()
                btnPlay.visibility = View.INVISIBLE
                btnPause.visibility = View.VISIBLE
            }

            btnPause.setOnClickListener {
                mExoPlayer.pause()
                mSyncSdk?.groupPause()
                btnPlay.visibility = View.VISIBLE
                btnPause.visibility = View.INVISIBLE
            }

            // Skipping works only outside a live window; on a live stream these buttons do
            // nothing.
            btnNext.setOnClickListener {
                if (!mExoPlayer.isCurrentWindowLive) {
                    // The step is 10 s from the calculated position, which includes the window
                    // start. The same value goes to the group, and less the start to the local player.
                    mCalculatedCurrentPosition = getPlayerCalculatedPosition() + 10000
                    // Example: window start 1,000,000 ms and local position 5,000 ms give
                    // 1,005,000 ms. The group receives 1,015,000 ms, and the local seek goes to
                    // 15,000 ms.
                    mSyncSdk?.groupSeek(mCalculatedCurrentPosition)
                    mExoPlayer.seekTo(mCalculatedCurrentPosition - getWindowStartTimeMs(mExoPlayer.currentTimeline))
                }
            }

            btnPrevious.setOnClickListener {
                if (!mExoPlayer.isCurrentWindowLive){
                    val windowStart = getWindowStartTimeMs(mExoPlayer.currentTimeline)
                    mCalculatedCurrentPosition = getPlayerCalculatedPosition() - 10000
                    // A step back from under 10 s is clamped to the window start instead of going
                    // before it.
                    if (mCalculatedCurrentPosition < windowStart) mCalculatedCurrentPosition = windowStart
                    // Example: window start 1,000,000 ms and local position 4,000 ms give 994,000
                    // ms, which is below the start. The group receives 1,000,000 ms, and the local
                    // seek goes to 0.
                    mSyncSdk?.groupSeek(mCalculatedCurrentPosition)
                    mExoPlayer.seekTo(mCalculatedCurrentPosition - windowStart)
                }
            }

            // Steps the music stream down one level and then refreshes the mute icon and label.
            viewVolumeDown.setOnClickListener {
                val volume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (volume != null) {
                    mAudioManager?.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        volume - 1,
                        0
                    )
                }
                setVolumeMuteUnmuteState()
            }

            // Steps the music stream up one level and then refreshes the mute icon and label.
            viewVolumeUp.setOnClickListener {
                val volume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (volume != null) {
                    mAudioManager?.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        volume + 1,
                        0
                    )
                }
                setVolumeMuteUnmuteState()
            }

            // Mute saves the current level and sets the stream to 0. Unmute restores mVolume, the
            // level from the last mute or seek-bar move. Example: at volume 7 a tap saves 7 and
            // mutes, and a second tap sets 7 again.
            viewVolumeMute.setOnClickListener {
                if (mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                    mVolume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                    if (mVolume!! > 0) saveVolumeLevel(mVolume!!)
                    mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                } else mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume!!, 0)
                setVolumeMuteUnmuteState()
            }
        }
    }

    /**
     * Reads the stream volume each time instead of relying on mVolume. It shows the mute icon and
     * label while sound is audible, and the unmute ones at 0.
     */
    private fun setVolumeMuteUnmuteState() {
        val volume = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume > 0) {
            ContextCompat.getDrawable(this, R.drawable.ic_volume_mute)?.let {
                findViewById<AppCompatImageView>(R.id.btn_volume_mute).setImageDrawable(it)
            }
            findViewById<AppCompatTextView>(R.id.txt_volume_mute).text = getText(R.string.txt_volume_mute)
        } else {
            ContextCompat.getDrawable(this, R.drawable.ic_volume_up)?.let {
                findViewById<AppCompatImageView>(R.id.btn_volume_mute).setImageDrawable(it)
            }
            findViewById<AppCompatTextView>(R.id.txt_volume_mute).text = getText(R.string.txt_volume_unmute)
        }
    }

    /**
     * Written in the background with apply. onCreate reads this value back as the starting
     * mVolume.
     */
    private fun saveVolumeLevel(level: Int) {
        val editor: SharedPreferences.Editor? = sharedPref?.edit()
        editor?.putInt("main_content_key", level)
        editor?.apply()
    }

    /**
     * Also stores the result in mCalculatedCurrentPosition. Example: window start 1,000,000 ms and
     * local position 5,000 ms give 1,005,000 ms. Without a positive window start, the result
     * equals the local position.
     */
    private fun getPlayerCalculatedPosition(): Long {
        val playerPosition: Long = mExoPlayer.currentPosition
        val windowStart = getWindowStartTimeMs(mExoPlayer.currentTimeline)
        mCalculatedCurrentPosition = playerPosition + windowStart
        return mCalculatedCurrentPosition
    }

    /**
     * Reads window 0 only. A null or empty timeline, or a start time that is not positive, gives
     * 0, which callers treat as no offset.
     */
    private fun getWindowStartTimeMs(timeline: Timeline?): Long {
        var windowStartTimeMs = 0L
        if (timeline != null && !timeline.isEmpty) {
            val window = timeline.getWindow(0, Timeline.Window())
            if (window.windowStartTimeMs > 0) windowStartTimeMs = window.windowStartTimeMs
            return windowStartTimeMs
        }
        return windowStartTimeMs
    }

    /**
     * Replaces the position poll with a fresh timer, then builds and prepares the HLS source for
     * the URL. Repeat calls, such as the retry in onPlayerError, cancel the previous poll first.
     */
    private fun onPlay(url: String) {
        mTimer?.cancel()
        mTimer = null
        mTimer = Timer(System.currentTimeMillis().toString())
        // Starts at once and repeats every 500 ms. The update is posted to the UI thread and
        // changes the position text and volume bar only while the player is playing.
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (mExoPlayer.isPlaying) {
                        // A wall-clock position shows as local time of day, a plain one in UTC as the time played
                        dateFormat.timeZone = if (getWindowStartTimeMs(mExoPlayer.currentTimeline) > 0) TimeZone.getDefault() else TimeZone.getTimeZone("UTC")
                        findViewById<AppCompatTextView>(R.id.player_position).text =
                            dateFormat.format(Date(onGetPlayerPosition()))
                        if (mAudioManager != null) {
                            val seekBar: SeekBar = findViewById(R.id.volume_seek)
                            seekBar.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                        }
                    }
                }
            }
        }, 0, 500)
        // A failure to parse the URL or build the source is printed, and the player is left
        // unprepared.
        try {
            val uri = Uri.parse(url)
            val mediaSource: MediaSource = buildMediaSource(uri, Handler(Looper.getMainLooper()))
            mExoPlayer.setMediaSource(mediaSource)
            mExoPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chunkless preparation lets the HLS source prepare from the playlist alone when it carries
     * enough format information. The source's events are delivered to this activity on the main
     * thread.
     */
    private fun buildMediaSource(uri: Uri, mainHandler: Handler): MediaSource {
        val mediaSource: MediaSource = HlsMediaSource.Factory(buildDataSourceFactory())
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(uri))
        mediaSource.addEventListener(mainHandler, this)
        return mediaSource
    }

    /**
     * The user agent string built here is sent with every stream request made through this
     * factory.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        return DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "ExoPlayerDemoWatchTogether")
        )
    }

    /**
     * Leaving the screen drops the session and sync and pauses playback. onResume does not
     * reconnect them; it only reopens a room when the connection flag is set.
     */
    override fun onPause() {
        super.onPause()
        clearResources()
        mExoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        // Re-enables sharing, which shareLink turns off on each tap.
        btnShare.isEnabled = true
        // If onConnected set the flag and nothing cleared it since, the flag is cleared and the
        // room for mSessionState is reopened 1 s later. That replaces this activity with a fresh
        // one that requests new credentials.
        if (sharedPref?.getBoolean("session_connection_key", false) == true) {
            sharedPref?.edit()?.let { editor: SharedPreferences.Editor ->
                editor.putBoolean("session_connection_key", false)
                editor.apply()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                when (mSessionState) {
                    11 -> openFirstLiveStudioActivity()
                    22 -> openSecondLiveStudioActivity()
                    33 -> openThirdLiveStudioActivity()
                }
            },1000)
        }
    }

    /**
     * Clearing the shared flag keeps the next screen to resume from reopening a room.
     */
    override fun onBackPressed() {
        resetSessionState()
        super.onBackPressed()
    }

    /**
     * Clears the connection flag for every screen that uses this preference file, then resets the
     * session's local audio and video state.
     */
    private fun resetSessionState() {
        sharedPref?.edit()?.let { editor: SharedPreferences.Editor ->
            editor.putBoolean("session_connection_key", false)
            editor.apply()
        }
        mSession?.resetLocalAudioVideoState()
    }

    /**
     * After this the player is released and must not be used again, and the timers are stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimer?.cancel()
        mTimer = null
        mReconnectTimer?.cancel()
        mConnectionStateTimer.cancel()
        // Dropping the references does not disconnect anything itself. clearResources in onPause
        // is what disconnects the session and stops sync.
        mSession = null
        mSyncSdk = null
        mExoPlayer.stop()
        mExoPlayer.clearMediaItems()
        mExoPlayer.release()
        if (mExoPlayerView != null) mExoPlayerView = null
    }

    /**
     * The loading spinner is visible only while buffering.
     */
    override fun onPlaybackStateChanged(state: Int) {
        val progressBar = findViewById<ProgressBar>(R.id.contentLoadingProgressBar)

        when (state) {
            Player.STATE_IDLE -> progressBar.visibility = View.GONE
            Player.STATE_BUFFERING -> progressBar.visibility = View.VISIBLE
            Player.STATE_READY -> progressBar.visibility = View.GONE
            Player.STATE_ENDED -> progressBar.visibility = View.GONE
        }
    }

    /**
     * Errors are ignored once finishing. Otherwise the stream is rebuilt through onPlay 3 s later,
     * so a stream that keeps failing is not reloaded in a tight loop, and that also restarts the
     * poll timer.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (!isFinishing) {
            showError(this, "Error while playing stream")
            mExoPlayer.stop()
            // The isDestroyed check keeps a delayed retry from using the released player.
            Handler(Looper.getMainLooper()).postDelayed({ if (!isDestroyed) onPlay(mStreamLink) }, 3000)
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        // Shows the current playback speed, for example 1.0 at normal speed.
        findViewById<AppCompatTextView>(R.id.rate).text = playbackParameters.speed.toString()
    }

    /**
     * Only logs the group's client list.
     */
    override fun onClientList(syncClientList: List<SyncClient>) {
        Log.d("LiveStudioActivity", Arrays.toString(syncClientList.toTypedArray()))
    }

    /**
     * Applies the speed the sync client asks for. At exactly 1.0 it also refreshes the delta and
     * accuracy labels from a newly constructed SyncInfo.
     */
    override fun onSetPlaybackRate(rate: Float) {
        mExoPlayer.playbackParameters = PlaybackParameters(rate)
        if (rate == 1.0f) onSyncInfo(SyncInfo())
    }

    /**
     * Group positions include the window start, so it is subtracted for the local seek. The seek
     * is skipped unless the player is playing and ready, and it never happens on a live window.
     */
    override fun onPlaybackFromPosition(position: Long) {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            if (!mExoPlayer.isCurrentWindowLive) mExoPlayer.seekTo(position - getWindowStartTimeMs(mExoPlayer.currentTimeline))
        }
    }

    /**
     * Gives the window-start-inclusive position to the sync client and the poll, or 0 while
     * paused, buffering or ended.
     */
    override fun onGetPlayerPosition(): Long {
        return if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            getPlayerCalculatedPosition()
        } else 0
    }

    /**
     * Returns 0 whenever the player is not both playing and ready.
     */
    override fun onGetPlaybackRate(): Float {
        return if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            mExoPlayer.playbackParameters.speed
        } else 0.0f
    }

    /**
     * Example: a delta of 120 shows "120 ms" and a delta of 0 shows nothing. An accuracy of 87.5
     * shows "87.5 %", while 0, or 100 and above, shows nothing.
     */
    override fun onSyncInfo(syncInfo: SyncInfo) {
        val delta =
            if (syncInfo.delta != 0L) "${syncInfo.delta} ms" else ""
        val accuracy =
            if (syncInfo.accuracy > 0.0f && syncInfo.accuracy < 100.0f) "${syncInfo.accuracy} %" else ""
        findViewById<AppCompatTextView>(R.id.delta).text = delta
        findViewById<AppCompatTextView>(R.id.accuracy).text = accuracy
    }

    override fun onSyncDisconnected() {
    }

    /**
     * Group pause and play from any client act only on the local player and are not sent back to
     * the group, unlike the buttons.
     */
    override fun onSyncGroupPause(clientId: String) {
        mExoPlayer.pause()
    }

    override fun onSyncGroupPlay(clientId: String) {
        mExoPlayer.play()
    }

    /**
     * Success is acknowledged with the requested position even when the seek was skipped because
     * the player was not playing or the window is live.
     */
    override fun onSyncGroupSeek(clientId: String, position: Long) {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            if (!mExoPlayer.isCurrentWindowLive) mExoPlayer.seekTo(position - getWindowStartTimeMs(mExoPlayer.currentTimeline))
        }
        mSyncSdk?.groupSeekSuccess(position)
    }

    /**
     * Sets the flag that onResume checks to reopen this room. It also passes 480 and 320 to
     * adjustResolution and 15 to adjustFrameRate.
     */
    override fun onConnected(participants: List<Participant>) {
        sharedPref?.edit()?.let { editor: SharedPreferences.Editor ->
            editor.putBoolean("session_connection_key", true)
            editor.apply()
        }
        mSession?.adjustResolution(480, 320)
        mSession?.adjustFrameRate(15)
    }

    /**
     * Resets local media, empties the list and stops sync, then nulls both references so that
     * later null-checked calls do nothing.
     */
    override fun onDisconnected() {
        mSession?.resetLocalAudioVideoState()

        mParticipantsAdapter?.clearParticipants()
        mSyncSdk?.stopSync()

        mSession = null
        mSyncSdk = null
    }

    /**
     * Codes 101 and 106 also tear down the list, session and sync. Every error message is shown
     * unless the activity is finishing.
     */
    override fun onError(error: SessionError) {
        if (isFinishing) return

        when (error.code) {
            101 -> {
                clearResources()
            }
            106 -> {
                clearResources()
            }
        }

        showError(this, error.message.toString())
    }

    /**
     * The participant callbacks below do nothing while the activity is finishing. Otherwise they
     * pass the change to the adapter, which holds the list.
     */
    override fun onLocalParticipantJoined(participant: Participant) {
        if (isFinishing) return

        mParticipantsAdapter?.addLocalParticipant(participant)
    }

    override fun onRemoteParticipantJoined(participant: Participant) {
        if (isFinishing) return

        mParticipantsAdapter?.addRemoteParticipant(participant)
    }

    override fun onParticipantMediaStateChanged(
        participantId: String,
        mediaType: MediaConfiguration.MediaType,
        mediaState: MediaConfiguration.MediaState
    ) {
        if (isFinishing) return

        mParticipantsAdapter?.updateParticipantState(participantId, mediaType, mediaState)
    }

    override fun onRemoteParticipantLeft(participantId: String) {
        if (isFinishing) return

        mParticipantsAdapter?.removeParticipant(participantId)
    }

    override fun onUpdateParticipant(participantId: String, participant: Participant) {
        if (isFinishing) return

        mParticipantsAdapter?.updateParticipant(participantId, participant)
    }

    override fun onSwitchCameraClicked() {
        if (isFinishing) return

        mSession?.switchCamera()
    }

    override fun onMessageReceived(participantId: String, message: String) {
        Log.d("LiveStudioActivity", "onMessageReceived-> $message")
    }

    /**
     * Shows a red banner that stays visible until a resumed state replaces it.
     */
    override fun onLocalConnectionLost() {
        if (isFinishing) return

        setConnectionState(R.string.txt_connection_lost, isConnected = false)
    }

    override fun onLocalConnectionResumed() {
        if (isFinishing) return

        setConnectionState(R.string.txt_connection_resumed, isConnected = true)
    }

    /**
     * A participant whose connection drops is removed after 15 s unless a reconnect callback
     * cancels its task first. Every lost participant waits on the same timer.
     */
    override fun onRemoteConnectionLost(participantId: String) {
        if (isFinishing) return

        mParticipantsAdapter?.remoteParticipantConnectionLost(participantId)

        mReconnectTimer = mReconnectTimer ?: Timer("MainActivityReconnectThread")
        // put returns any task already pending for this id, and that task is cancelled, so only
        // the newest removal per participant can run.
        mReconnectTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Checked again on the UI thread because the activity may have started
                    // finishing during the 15 s wait.
                    if (isFinishing) return@runOnUiThread

                    mParticipantsAdapter?.removeParticipant(participantId)
                }
            }
        }.also { mReconnectTasks.put(participantId, it)?.cancel() }, 15000L)
    }

    /**
     * Shows the banner in green or red with the given text. The connected state hides it again
     * after 3 s on the shared timer, and the lost state leaves it visible.
     */
    private fun setConnectionState(strConnectionState: Int, isConnected: Boolean) {
        if (isFinishing) return

        val backgroundColor: Int = if (isConnected) R.color.colorGreen else R.color.colorRed

        mConnectionState.setText(strConnectionState)
        mConnectionState.setBackgroundColor(ContextCompat.getColor(this, backgroundColor))

        if (mConnectionState.visibility != View.VISIBLE) {
            mConnectionState.visibility = View.VISIBLE
        }
        if (isConnected) {
            mConnectionStateTimer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { mConnectionState.visibility = View.GONE }
                }
            }, 3000L)
        }
    }

    /**
     * The returning participant's removal is cancelled before the finishing check, so it is
     * stopped even while the activity is closing.
     */
    override fun onParticipantReconnected(participantId: String, oldParticipantId: String) {
        mReconnectTasks.remove(oldParticipantId)?.cancel()

        if (isFinishing) return

        // The progress state is cleared under the old id, because that is the id the reconnecting
        // callback marked.
        mParticipantsAdapter?.progressConnection(oldParticipantId, isProgress = false)
    }

    /**
     * A reconnecting participant is removed after 7 s unless onParticipantReconnected cancels its
     * task first. Its earlier pending removal is cancelled, so only one task per participant runs.
     */
    override fun onParticipantReconnecting(participantId: String) {
        if (isFinishing) return

        mParticipantsAdapter?.progressConnection(participantId, isProgress = true)

        // The timer is created on first use and is shared with onRemoteConnectionLost.
        mReconnectTimer = mReconnectTimer ?: Timer("MainActivityReconnectThread")
        mReconnectTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread

                    mParticipantsAdapter?.removeParticipant(participantId)
                }
            }
        }.also { mReconnectTasks.put(participantId, it)?.cancel() }, 7000L)
    }

    /**
     * Shares a text link ending in mSessionState through the system chooser.
     */
    private fun shareLink() {
        if (isFinishing) return
        // The share button is disabled after one tap, until the screen resumes.
        btnShare.isEnabled = false
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT, "https://live-studio.example/$mSessionState"
        )
        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    /**
     * Copies the name and URL onto every room intent, then finishes this activity and starts the
     * next one, so this room's onPause and onDestroy release its player, session and sync.
     */
    private fun openLiveStudioActivity(intent: Intent) {
        intent.putExtra("display_name_code", mDisplayName)
        intent.putExtra("video_url", mStreamLink)
        finish()
        startActivity(intent)
    }

    /**
     * Each opener tags the intent with the state that the target screen uses to disable its own
     * room button and request credentials; here that state is 11.
     */
    private fun openFirstLiveStudioActivity() {
        val intent = Intent(this, FirstLiveStudioActivity::class.java)
        intent.putExtra("session_state_key", 11)
        openLiveStudioActivity(intent)
    }

    /**
     * Tags the intent with 22 for SecondLiveStudioActivity.
     */
    private fun openSecondLiveStudioActivity() {
        val intent = Intent(this, SecondLiveStudioActivity::class.java)
        intent.putExtra("session_state_key", 22)
        openLiveStudioActivity(intent)
    }

    /**
     * Tags the intent with 33 and opens this same activity class again.
     */
    private fun openThirdLiveStudioActivity() {
        val intent = Intent(this, ThirdLiveStudioActivity::class.java)
        intent.putExtra("session_state_key", 33)
        openLiveStudioActivity(intent)
    }
}
