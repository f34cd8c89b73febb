/*
 * Plays an HLS stream in ExoPlayer while joining a video session and a playback-sync group for one
 * of three rooms, picked by a session code in the launch intent (11, 22 or 33; 0 joins nothing).
 * For a room, the presenter is asked for credentials; the WT token builds and connects the
 * Session, and the sync token builds and starts the SyncSdk. The sync SDK reads the player through
 * onGetPlayerPosition and onGetPlaybackRate and drives it through the group play, pause, seek and
 * rate callbacks. Positions shared with the group are the player position plus the first window's
 * start time, so every incoming seek subtracts that start again. A shared-preferences flag is set
 * on connect and cleared on room switch or back, so onResume can reopen the room after onPause has
 * disconnected. Three timers (the 500 ms display refresh, participant removal and the connection
 * banner) post to the UI thread and are cancelled in onDestroy.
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
 * The activity is the listener for everything it uses: presenter results, sync commands, session,
 * connection and reconnect events, the adapter's camera switch, player state and media source
 * events.
 */
class SecondLiveStudioActivity : AppCompatActivity(),
    LiveStudioView,
    SyncListener,
    SessionListener,
    SessionConnectionListener,
    SessionReconnectListener,
    ParticipantsAdapter.SwitchCamCallback,
    Player.Listener,
    MediaSourceEventListener {

    private lateinit var mRecyclerViewers: RecyclerView
    /**
     * Created in onCreate before the first layout pass so setContentDependsOnConfiguration can
     * pass it the orientation.
     */
    private var mParticipantsAdapter: ParticipantsAdapter? = null
    /**
     * Built in initSession once the WT token arrives, and set to null by onDisconnected and
     * onDestroy, so later calls through it do nothing.
     */
    private var mSession: Session? = null
    /**
     * Built in initSyncSdk once the sync token arrives, and set to null by onDisconnected and
     * onDestroy.
     */
    private var mSyncSdk: SyncSdk? = null
    private var mDisplayName: String = ""
    private var mWTToken: String = ""
    private var mSyncToken: String = ""
    private var mStreamLink: String = ""
    /**
     * 0 means no room; 11, 22 and 33 name the first, second and third room, and the same codes are
     * written by the open*LiveStudioActivity methods.
     */
    private var mSessionState: Int = 0

    /**
     * Refresh timer for the position label and volume bar, replaced on every onPlay call.
     */
    private var mTimer: Timer? = null
    /**
     * Shared by every refresh tick, which resets its time zone before formatting.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private lateinit var mExoPlayer: ExoPlayer
    private var mExoPlayerView: StyledPlayerView? = null
    private var mAudioManager: AudioManager? = null
    /**
     * Last non-zero stream level, restored by the mute button; it starts from the saved level so
     * an unmute after a restart has a value to return to.
     */
    private var mVolume: Int? = 0
    private lateinit var mConnectionState: AppCompatTextView
    /**
     * One timer for the whole activity, used only to hide the connection banner 3 s after a
     * resume.
     */
    private val mConnectionStateTimer = Timer("MainActivityConnectionThread")
    /**
     * Created on the first lost or reconnecting participant and shared by all later removal tasks.
     */
    private var mReconnectTimer: Timer? = null
    /**
     * At most one pending removal per participant id; putting a new task returns the old one,
     * which is cancelled.
     */
    private val mReconnectTasks = HashMap<String, TimerTask>()

    private lateinit var btnShare: AppCompatImageView
    private lateinit var btnPlay: AppCompatImageView
    private lateinit var btnPause: AppCompatImageView
    private lateinit var viewVolumeDown: View
    private lateinit var viewVolumeMute: View
    private lateinit var viewVolumeUp: View
    private lateinit var player: StyledPlayerView

    /**
     * Last absolute position in ms (player position plus window start), written by
     * getPlayerCalculatedPosition and the skip buttons.
     */
    private var mCalculatedCurrentPosition: Long = 0L

    /**
     * Built while fields initialise, with this activity as both context and view;
     * getSessionsCredentials is the only call made on it here.
     */
    private val mPresenter = LiveStudioPresenter(this, this)
    private lateinit var constraintStream: ConstraintLayout

    private lateinit var btnRoom1: AppCompatButton
    private lateinit var btnRoom2: AppCompatButton
    private lateinit var btnRoom3: AppCompatButton
    private lateinit var btnLeft: AppCompatButton
    /**
     * Holds the saved volume under "main_content_key" and the reopen flag under
     * "session_connection_key".
     */
    private var sharedPref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_studio)

        // Keeps the display on while the activity is in front, since watching involves no touches.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val bundle = intent.extras
        // A missing extra gives the string "null" here, because toString is called on a nullable
        // value.
        mDisplayName = bundle?.get("display_name_code").toString()
        mStreamLink = bundle?.get("video_url").toString()
        // Throws if the intent has no extras bundle; a bundle without the key gives 0.
        mSessionState = bundle?.getInt("session_state_key", 0)!!

        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Falls back to level 5 when nothing has been saved yet.
        mVolume = sharedPref?.getInt("main_content_key", 5)
        // Needs mAudioManager, so it must come after the service lookup.
        setVolumeMuteUnmuteState()

        mConnectionState = findViewById(R.id.txt_connection_state)

        // Built before initPlayer and released unconditionally in onDestroy.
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
        // Must come after player, constraintStream, the recycler and btnLeft are bound, because
        // the constraint helpers use their ids.
        setContentDependsOnConfiguration(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)

        // Each room button clears the reopen flag first, so a later onResume does not reopen a
        // room on its own.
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

        // Opens the first activity with code 0, so it requests no credentials and only plays the
        // stream.
        btnLeft.setOnClickListener {
            resetSessionState()
            val intent = Intent(this, FirstLiveStudioActivity::class.java)
            intent.putExtra("display_name_code", mDisplayName)
            intent.putExtra("video_url", mStreamLink)
            intent.putExtra("session_state_key", 0)
            openLiveStudioActivity(intent)
        }

        // The button of the room that is currently open stays disabled
        when (mSessionState) {
            11 -> btnRoom1.isEnabled = false
            22 -> btnRoom2.isEnabled = false
            33 -> btnRoom3.isEnabled = false
        }

        // Credentials are asked for only inside a room; the code goes as text, for example 22
        // becomes "22".
        if (mSessionState != 0) mPresenter.getSessionsCredentials(
            mStreamLink,
            mSessionState.toString()
        )

        // initPlayer also binds btnShare, which onResume reads, so it has to run here in onCreate.
        initPlayer()
        btnLeft.requestFocus()
    }

    /**
     * Used by onPause and by session errors 101 and 106; unlike onDisconnected it keeps the
     * mSession and mSyncSdk references.
     */
    private fun clearResources() {
        mParticipantsAdapter?.clearParticipants()
        mSession?.disconnect()
        mSyncSdk?.stopSync()
    }

    /**
     * The token is stored before initSession, which reads it for connect.
     */
    override fun onWTTokenReceived(wtToken: String) {
        mWTToken = wtToken
        initSession()
    }


    /**
     * The token is stored before initSyncSdk, which reads it when building.
     */
    override fun onSyncTokenReceived(syncToken: String) {
        mSyncToken = syncToken
        initSyncSdk()
    }

    override fun onError(error: String) {
        showError(this, error)
    }

    /**
     * The builder gets this activity as session listener, with connection and reconnect listeners
     * added; the display name is set before connect so it applies to the join.
     */
    private fun initSession() {
        mSession = Session.SessionBuilder(this)
            .setConnectionListener(this)
            .setReconnectListener(this)
            .build(applicationContext)

        mSession?.setDisplayName(mDisplayName)
        mSession?.connect(mWTToken)
    }

    /**
     * Runs when the activity handles the rotation itself instead of being recreated, and then
     * relays out with the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setContentDependsOnConfiguration(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * Clones the current constraints, rewrites the orientation-dependent ones and applies them
     * back, then tells the adapter and swaps the recycler's width and layout manager.
     */
    private fun setContentDependsOnConfiguration(isPortraitOrientation: Boolean) {
        val streamConstraintSet = ConstraintSet().apply {
            clone(constraintStream)
            if (isPortraitOrientation) {
                setPortraitOrientationStreamView(this)
            } else {
                setLandscapeOrientationStreamView(this)
            }
        }
        streamConstraintSet.applyTo(constraintStream)

        mParticipantsAdapter?.setOrientation(isPortraitOrientation)
        // The whole list is redrawn because every row is affected by the orientation change.
        mParticipantsAdapter?.notifyDataSetChanged()

        // In portrait the width 0 (MATCH_CONSTRAINT) fills the space between its constraints; in
        // landscape it is a fixed third of the screen height.
        mRecyclerViewers.layoutParams.width =
            if (isPortraitOrientation) ConstraintLayout.LayoutParams.MATCH_CONSTRAINT else getRecyclerLandscapeWidth()

        // Portrait shows participants in two columns under the player, landscape in one column
        // beside it.
        mRecyclerViewers.layoutManager = if (isPortraitOrientation) {
            GridLayoutManager(this, 2)
        } else {
            LinearLayoutManager(this)
        }
    }

    /**
     * Puts the player left of the participant column and above btnLeft, with the column running
     * the full height; it sets the same constraints that the portrait helper sets, so each one
     * overwrites the other.
     */
    private fun setLandscapeOrientationStreamView(set: ConstraintSet) {
        set.connect(player.id, ConstraintSet.END, mRecyclerViewers.id, ConstraintSet.START)
        set.connect(player.id, ConstraintSet.BOTTOM, btnLeft.id, ConstraintSet.TOP)
        set.setDimensionRatio(player.id, "0")
        set.connect(mRecyclerViewers.id, ConstraintSet.START, player.id, ConstraintSet.END)
        set.connect(mRecyclerViewers.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(mRecyclerViewers.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        set.connect(btnLeft.id, ConstraintSet.END, mRecyclerViewers.id, ConstraintSet.START)
    }

    /**
     * Stretches the player across the width with its height from a 16:9 ratio, and puts the
     * participant grid between the player and btnLeft.
     */
    private fun setPortraitOrientationStreamView(set: ConstraintSet) {
        set.connect(player.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        // The landscape bottom link is cleared so the ratio, not btnLeft, sets the player's
        // height.
        set.clear(player.id, ConstraintSet.BOTTOM)
        set.setDimensionRatio(player.id, "16:9")
        set.connect(mRecyclerViewers.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(mRecyclerViewers.id, ConstraintSet.TOP, player.id, ConstraintSet.BOTTOM)
        set.connect(mRecyclerViewers.id, ConstraintSet.BOTTOM, btnLeft.id, ConstraintSet.TOP)
        set.connect(btnLeft.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
    }

    /**
     * For example, a landscape display 1080 px high with a 63 px status bar gives (1080 - 63) / 3
     * = 339 px by integer division.
     */
    private fun getRecyclerLandscapeWidth(): Int {
        val display = windowManager.defaultDisplay
        val size = Point().apply { display.getSize(this) }
        return (size.y - getStatusBarHeight()) / 3
    }

    /**
     * Reads the system status bar dimension; getIdentifier returns 0 when it does not exist, which
     * leaves the result 0.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId: Int = resources
            .getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Sync starts right after building, with this activity receiving the group commands.
     */
    private fun initSyncSdk() {
        mSyncSdk = SyncSdk.SyncSdkBuilder()
            .accessToken(mSyncToken)
            .name(mDisplayName)
            .syncListener(this)
            .build(this)
        mSyncSdk?.startSync()
    }

    private fun initPlayer() {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)

        // The same view as player, kept in a nullable field that onDestroy clears.
        mExoPlayerView = findViewById(R.id.player)
        mExoPlayer.addListener(this)
        // Playback starts on its own as soon as preparation finishes.
        mExoPlayer.playWhenReady = true
        mExoPlayerView?.player = mExoPlayer

        // Starts the refresh timer and loads the stream.
        onPlay(mStreamLink)

        // All playback and volume controls, btnShare included, are bound only when the audio
        // service was found.
        mAudioManager?.let {

            btnShare = findViewById(R.id.btn_share_stream)
            btnPlay = findViewById(R.id.btn_player_play)
            btnPause = findViewById(R.id.btn_player_pause)
            viewVolumeUp = findViewById(R.id.volume_up_container)
            viewVolumeDown = findViewById(R.id.volume_down_container)
            viewVolumeMute = findViewById(R.id.volume_mute_container)
            val btnNext: AppCompatImageView = findViewById(R.id.btn_player_next)
            val btnPrevious: AppCompatImageView = findViewById(R.id.btn_player_previous)
            val volumeSeek: SeekBar = findViewById(R.id.volume_seek)

            // For example, a maximum of 15 gives a seek bar from 0 to 15, one step per stream
            // level.
            val maxVolume = mAudioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            volumeSeek.max = maxVolume!!

            val currentVolume: Int? = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
            volumeSeek.progress = currentVolume!!

            volumeSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                // The refresh timer also sets progress every 500 ms with fromUser false, which
                // this check ignores. Dragging to 0 mutes without overwriting mVolume or the saved
                // level, so unmute goes back to the last non-zero level.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                        if (progress > 0) {
                            mVolume = progress
                            saveVolumeLevel(progress)
                        }
                        setVolumeMuteUnmuteState()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })

            btnShare.setOnClickListener {
                shareLink()
            }

            // Plays locally and asks the group to play, then shows the pause button in its place.
            btnPlay.setOnClickListener {
                mExoPlayer.play()
                mSyncSdk?.groupPlay()
                btnPlay.visibility = View.INVISIBLE
                btnPause.visibility = View.VISIBLE
            }

            // Pauses locally and asks the group to pause, then shows the play button in its place.
            btnPause.setOnClickListener {
                mExoPlayer.pause()
                mSyncSdk?.groupPause()
                btnPlay.visibility = View.VISIBLE
                btnPause.visibility = View.INVISIBLE
            }

            // Skip 10 seconds forward
            btnNext.setOnClickListener {
                if (!mExoPlayer.isCurrentWindowLive) {
                    // Live windows are not seekable this way. The group seek is broadcast before
                    // the local seek, which is relative to the window, and 42000 becomes 52000.
                    mCalculatedCurrentPosition = getPlayerCalculatedPosition() + 10000L
                    mSyncSdk?.groupSeek(mCalculatedCurrentPosition)
                    mExoPlayer.seekTo(mCalculatedCurrentPosition - getWindowStartTimeMs(mExoPlayer.currentTimeline))
                }
            }

            // Skip 10 seconds back, not before the start
            btnPrevious.setOnClickListener {
                if (!mExoPlayer.isCurrentWindowLive) {
                    // For example, 4000 - 10000 = -6000, which is clamped to the window start (0
                    // here) so the seek never goes before the start.
                    val windowStart = getWindowStartTimeMs(mExoPlayer.currentTimeline)
                    mCalculatedCurrentPosition = getPlayerCalculatedPosition() - 10000L
                    if (mCalculatedCurrentPosition < windowStart) {
                        mCalculatedCurrentPosition = windowStart
                    }
                    mSyncSdk?.groupSeek(mCalculatedCurrentPosition)
                    mExoPlayer.seekTo(mCalculatedCurrentPosition - windowStart)
                }
            }

            // Steps the music stream down by one level; mVolume and the saved level stay as they
            // are, so the mute button later restores the older value.
            viewVolumeDown.setOnClickListener {
                val volume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                volume?.let { mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, it - 1, 0) }
                setVolumeMuteUnmuteState()
            }

            // Steps the music stream up by one level, with the same rules as the volume-down
            // button.
            viewVolumeUp.setOnClickListener {
                val volume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                volume?.let { mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, it + 1, 0) }
                setVolumeMuteUnmuteState()
            }

            // Mutes and remembers the level, or restores the remembered level
            viewVolumeMute.setOnClickListener {
                // For example, at level 7 a tap saves 7 and sets the level to 0; a second tap, now
                // at 0, sets it back to 7.
                val currentLevel = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (currentLevel > 0) {
                    mVolume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!!
                    if (mVolume!! > 0) {
                        saveVolumeLevel(mVolume!!)
                    }
                    mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                } else {
                    mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume!!, 0)
                }

                setVolumeMuteUnmuteState()
            }
        }
    }

    /**
     * An audible stream shows the mute icon and label, a silent one the volume-up icon and unmute
     * label; the views are looked up on each call, so it works before initPlayer binds them.
     */
    private fun setVolumeMuteUnmuteState() {
        if (mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_volume_mute)
            if (icon != null) {
                findViewById<AppCompatImageView>(R.id.btn_volume_mute).setImageDrawable(icon)
            }
            findViewById<AppCompatTextView>(R.id.txt_volume_mute).text = getText(R.string.txt_volume_mute)
        } else {
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_volume_up)
            if (icon != null) {
                findViewById<AppCompatImageView>(R.id.btn_volume_mute).setImageDrawable(icon)
            }
            findViewById<AppCompatTextView>(R.id.txt_volume_mute).text = getText(R.string.txt_volume_unmute)
        }
    }

    /**
     * Saves asynchronously through apply, and does nothing if the preferences were not loaded.
     */
    private fun saveVolumeLevel(volume: Int) {
        with(sharedPref?.edit()) {
            this?.putInt("main_content_key", volume)
            this?.apply()
        }
    }

    /**
     * Also writes mCalculatedCurrentPosition; for example, a window start of 60000 and a player
     * position of 42000 give 102000.
     */
    private fun getPlayerCalculatedPosition(): Long {
        val currentPlayerPosition = mExoPlayer.currentPosition
        val windowStart =
            getWindowStartTimeMs(mExoPlayer.currentTimeline)
        mCalculatedCurrentPosition = currentPlayerPosition + windowStart
        return mCalculatedCurrentPosition
    }

    // Start time of the first window of the timeline, 0 if there is none
    private fun getWindowStartTimeMs(timeline: Timeline?): Long {
        var windowStartTimeMs: Long = 0

        if (timeline != null && !timeline.isEmpty) {
            val window = Timeline.Window()
            timeline.getWindow(0, window)
            // Only a positive start is kept, so a negative value such as an unset start counts as
            // 0.
            if (window.windowStartTimeMs > windowStartTimeMs) {
                windowStartTimeMs = window.windowStartTimeMs
            }
            return windowStartTimeMs
        }

        return 0
    }

    private fun onPlay(url: String) {
        // Cancelling the old timer first keeps a single refresh timer, even when onPlayerError
        // calls this again.
        mTimer?.cancel()
        mTimer = null
        mTimer = Timer(System.currentTimeMillis().toString())
        // The first tick runs at once, then every 500 ms on the timer thread, and each tick moves
        // its work to the UI thread.
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // While paused or buffering the label keeps its last value.
                    if (!mExoPlayer.isPlaying) return@runOnUiThread
                    // A wall-clock position shows as local time of day, a plain one in UTC as the time played
                    dateFormat.timeZone = if (getWindowStartTimeMs(mExoPlayer.currentTimeline) > 0) TimeZone.getDefault() else TimeZone.getTimeZone("UTC")
                    findViewById<AppCompatTextView>(R.id.player_position).text =
                        dateFormat.format(Date(onGetPlayerPosition()))
                    mAudioManager?.let {
                        // The bar follows level changes made from outside, for example the
                        // hardware keys.
                        val volumeSeek: SeekBar = findViewById(R.id.volume_seek)
                        val currentVolume: Int? =
                            mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                        volumeSeek.progress = currentVolume!!
                    }
                }
            }
        }, 0, 500)

        // A failure to parse or load is only printed, and the refresh timer keeps running.
        try {
            val uri = Uri.parse(url)
            // Media source events are delivered on the main thread, where this activity handles
            // them.
            mExoPlayer.setMediaSource(buildMediaSource(uri, Handler(Looper.getMainLooper())))
            mExoPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only HLS is built; chunkless preparation lets preparation finish from the playlist's
     * declared formats without loading media chunks where it can.
     */
    private fun buildMediaSource(uri: Uri, handler: Handler): MediaSource {
        val mediaSource = HlsMediaSource.Factory(buildDataSourceFactory())
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(uri))
        mediaSource.addEventListener(handler, this)
        return mediaSource
    }

    private fun buildDataSourceFactory(): DataSource.Factory {
        // The user agent is derived from the app and the given name.
        return DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayerDemoWatchTogether"))
    }

    /**
     * The session is disconnected and sync stopped on each pause; the player is only paused, so
     * resuming the activity does not reload the stream.
     */
    override fun onPause() {
        super.onPause()
        clearResources()
        mExoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        // Re-enables sharing, which shareLink disables while the chooser is open.
        btnShare.isEnabled = true
        // A session was connected before the pause: reopen the room
        if (sharedPref?.getBoolean("session_connection_key", false) == true) {
            // The flag is cleared before the reopen, so one resume triggers at most one reopen;
            // the new activity sets it again when it connects.
            with(sharedPref?.edit()) {
                this?.putBoolean("session_connection_key", false)
                this?.apply()
            }
            // After 1000 ms the same room opens in a new activity and this one finishes; with code
            // 0 no branch matches and nothing happens.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    when (mSessionState) {
                        11 -> {
                            openFirstLiveStudioActivity()
                        }

                        22 -> {
                            openSecondLiveStudioActivity()
                        }

                        33 -> {
                            openThirdLiveStudioActivity()
                        }
                    }
                }, 1000)
        }
    }

    /**
     * Clearing the flag keeps a later onResume from reopening the room.
     */
    override fun onBackPressed() {
        resetSessionState()
        super.onBackPressed()
    }

    /**
     * Clears the reopen flag and asks the session, if any, to reset its local audio and video
     * state.
     */
    private fun resetSessionState() {
        with(sharedPref?.edit()) {
            this?.putBoolean("session_connection_key", false)
            this?.apply()
        }
        mSession?.resetLocalAudioVideoState()
    }

    /**
     * The timers are cancelled so their tasks no longer post to a destroyed activity. The player
     * is then stopped, cleared and released in that order.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimer?.cancel()
        mTimer = null
        mReconnectTimer?.cancel()
        mConnectionStateTimer.cancel()
        mSession = null
        mSyncSdk = null
        mExoPlayer.stop()
        mExoPlayer.clearMediaItems()
        mExoPlayer.release()
        if (mExoPlayerView != null) {
            mExoPlayerView = null
        }
    }

    /**
     * The spinner shows only while buffering and hides in every other state.
     */
    override fun onPlaybackStateChanged(state: Int) {
        val progressBar: ProgressBar = findViewById(R.id.contentLoadingProgressBar)
        when (state) {
            Player.STATE_IDLE -> progressBar.visibility = View.GONE
            Player.STATE_BUFFERING -> progressBar.visibility = View.VISIBLE
            Player.STATE_READY -> progressBar.visibility = View.GONE
            Player.STATE_ENDED -> progressBar.visibility = View.GONE
        }
    }

    /**
     * This reports the error, then stops and reloads the same stream from scratch 3 s later, so a
     * stream that keeps failing is not reloaded in a tight loop. It does nothing once the activity
     * is finishing.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (isFinishing) return

        showError(this, "Error while playing stream")
        mExoPlayer.stop()
        // The reload is skipped if the activity has been destroyed in the meantime.
        Handler(Looper.getMainLooper()).postDelayed({ if (!isDestroyed) onPlay(mStreamLink) }, 3000)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        // Shows the current speed, for example 1.0 at normal rate.
        findViewById<AppCompatTextView>(R.id.rate).text = playbackParameters.speed.toString()
    }

    override fun onClientList(syncClientList: List<SyncClient>) {
        Log.d("LiveStudioActivity", Arrays.toString(syncClientList.toTypedArray()))
    }

    /**
     * The sync SDK changes the speed to catch up with the group; once the rate is back to 1, the
     * delta and accuracy labels are refreshed from a new SyncInfo.
     */
    override fun onSetPlaybackRate(rate: Float) {
        mExoPlayer.playbackParameters = PlaybackParameters(rate)
        if (rate == 1f) {
            onSyncInfo(SyncInfo())
        }
    }

    /**
     * A position from the group is ignored unless the player is playing, ready and not in a live
     * window.
     */
    override fun onPlaybackFromPosition(position: Long) {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            if (!mExoPlayer.isCurrentWindowLive) {
                // The position is one from onGetPlayerPosition, so the window start comes off it.
                mExoPlayer.seekTo(position - getWindowStartTimeMs(mExoPlayer.currentTimeline))
            }
        }
    }

    /**
     * Returns 0 while paused, buffering, idle or ended; both the refresh timer and the sync SDK
     * read it.
     */
    override fun onGetPlayerPosition(): Long {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            mCalculatedCurrentPosition = getPlayerCalculatedPosition()
            return mCalculatedCurrentPosition
        }
        return 0
    }

    /**
     * Returns 0 whenever the player is not playing and ready.
     */
    override fun onGetPlaybackRate(): Float {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            return mExoPlayer.playbackParameters.speed
        }
        return 0f
    }

    override fun onSyncInfo(syncInfo: SyncInfo) {
        // A zero delta leaves the label blank; for example, 35 shows as "35 ms".
        findViewById<AppCompatTextView>(R.id.delta).text =
            if (syncInfo.delta != 0L) "${syncInfo.delta} ms" else ""
        // Accuracy shows only when strictly between 0 and 100, for example "87 %"; 0 or 100 leaves
        // it blank.
        findViewById<AppCompatTextView>(R.id.accuracy).text =
            if (syncInfo.accuracy > 0 && syncInfo.accuracy < 100) "${syncInfo.accuracy} %" else ""
    }

    override fun onSyncDisconnected() {
    }

    /**
     * The local player follows the group without sending anything back.
     */
    override fun onSyncGroupPause(clientId: String) {
        mExoPlayer.pause()
    }

    override fun onSyncGroupPlay(clientId: String) {
        mExoPlayer.play()
    }

    /**
     * Seeks only when playing, ready and not live, yet always reports success for the position it
     * received.
     */
    override fun onSyncGroupSeek(clientId: String, position: Long) {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            if (!mExoPlayer.isCurrentWindowLive) {
                // The position is one from onGetPlayerPosition, so the window start comes off it.
                mExoPlayer.seekTo(position - getWindowStartTimeMs(mExoPlayer.currentTimeline))
            }
        }
        mSyncSdk?.groupSeekSuccess(position)
    }

    /**
     * Sets the flag that onResume checks, then caps the outgoing video at 480 x 320 and 15 frames
     * per second.
     */
    override fun onConnected(participants: List<Participant>) {
        with(sharedPref?.edit()) {
            this?.putBoolean("session_connection_key", true)
            this?.apply()
        }
        mSession?.adjustResolution(480, 320)
        mSession?.adjustFrameRate(15)
    }

    /**
     * Resets the local state while the session is still referenced, then drops both references so
     * later calls through them do nothing.
     */
    override fun onDisconnected() {
        mSession?.resetLocalAudioVideoState()
        mParticipantsAdapter?.clearParticipants()
        mSyncSdk?.stopSync()
        mSession = null
        mSyncSdk = null
    }

    /**
     * Errors are ignored while finishing; codes 101 and 106 also tear down the session and sync,
     * and every code shows its message ("null" if it has none).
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
     * The participant callbacks below are all skipped while finishing and pass the change on to
     * the adapter.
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
        mediaType: MediaConfiguration.MediaType?,
        mediaState: MediaConfiguration.MediaState?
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
     * Shows a red banner that stays until the connection resumes.
     */
    override fun onLocalConnectionLost() {
        if (isFinishing) return

        setConnectionState(R.string.txt_connection_lost, false)
    }

    /**
     * Shows a green banner that the connection-state timer hides 3 s later.
     */
    override fun onLocalConnectionResumed() {
        if (isFinishing) return

        setConnectionState(R.string.txt_connection_resumed, true)
    }

    override fun onRemoteConnectionLost(participantId: String) {
        if (isFinishing) return

        mParticipantsAdapter?.remoteParticipantConnectionLost(participantId)
        // Drop the participant if it does not reconnect in time, every lost participant on the same
        // timer
        mReconnectTimer = mReconnectTimer ?: Timer("MainActivityReconnectThread")
        mReconnectTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread

                    // The task stays in mReconnectTasks after running; cancelling a task that has
                    // already run changes nothing.
                    mParticipantsAdapter?.removeParticipant(participantId)
                }
            }
        }.also { mReconnectTasks.put(participantId, it)?.cancel() }, 15000L)
    }

    /**
     * Sets the text and a green or red background, shows the banner, and only for a resume
     * schedules it to hide after 3000 ms.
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
                    runOnUiThread {
                        mConnectionState.visibility = View.GONE
                    }
                }
            }, 3000L)
        }
    }

    override fun onParticipantReconnected(
        participantId: String,
        oldParticipantId: String
    ) {
        // This cancels the returning participant's pending removal before the isFinishing check, so
        // it is stopped even while finishing. Note that it removes the old participant's spinner
        // under the old id.
        mReconnectTasks.remove(oldParticipantId)?.cancel()

        if (isFinishing) return

        // Hides the reconnect spinner shown by onParticipantReconnecting.
        mParticipantsAdapter?.progressConnection(oldParticipantId, false)
    }

    override fun onParticipantReconnecting(participantId: String) {
        if (isFinishing) return

        // Shows the reconnect spinner for this participant.
        mParticipantsAdapter?.progressConnection(participantId, true)

        // This replaces this participant's pending removal, including the 15 s one from
        // onRemoteConnectionLost, with a 7 s deadline.
        mReconnectTimer = mReconnectTimer ?: Timer("MainActivityReconnectThread")
        mReconnectTimer?.let {
            it.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        if (isFinishing) return@runOnUiThread

                        mParticipantsAdapter?.removeParticipant(participantId)
                    }
                }
            }.also { mReconnectTasks.put(participantId, it)?.cancel() }, 7000L)
        }
    }

    private fun shareLink() {
        if (isFinishing) return

        // Disabled so a second tap cannot open another chooser; onResume enables it again.
        btnShare.isEnabled = false

        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"

        // The shared link ends with the room code, for example 22.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://live-studio.example/$mSessionState")
        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    /**
     * Adds the name and stream link, starts the target, then finishes this activity, so its
     * onPause and onDestroy tear down the session, sync and player.
     */
    private fun openLiveStudioActivity(intent: Intent) {
        intent.putExtra("display_name_code", mDisplayName)
        intent.putExtra("video_url", mStreamLink)
        startActivity(intent)
        finish()
    }

    /**
     * Each open method uses the code that makes the new activity disable its own room button and
     * request that room's credentials.
     */
    private fun openFirstLiveStudioActivity() {
        val intent = Intent(this, FirstLiveStudioActivity::class.java)
        intent.putExtra("session_state_key", 11)
        openLiveStudioActivity(intent)
    }

    private fun openSecondLiveStudioActivity() {
        val intent = Intent(this, SecondLiveStudioActivity::class.java)
        intent.putExtra("session_state_key", 22)
        openLiveStudioActivity(intent)
    }

    private fun openThirdLiveStudioActivity() {
        val intent = Intent(this, ThirdLiveStudioActivity::class.java)
        intent.putExtra("session_state_key", 33)
        openLiveStudioActivity(intent)
    }

}
