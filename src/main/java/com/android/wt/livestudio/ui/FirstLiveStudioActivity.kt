/*
 * Plays an HLS stream in ExoPlayer while joining a video session and a playback sync group for the
 * room picked by the launching intent. onCreate reads the display name, stream link and room code
 * from the intent. When the code is not 0, it asks the presenter for credentials, and the
 * presenter's token callbacks start the session and the sync SDK. Sync callbacks steer the local
 * player and read its position, always as the player position plus the first window's start time.
 * Session callbacks feed the participant adapter, and one shared timer removes participants that
 * do not come back in time. A SharedPreferences flag is set on connect and cleared on room changes
 * and back presses, which lets onResume reopen the current room after onPause has torn the session
 * down.
 */
package com.android.wt.livestudio.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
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
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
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
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

/**
 * Listens to the presenter, the sync SDK, the video session and its reconnect events, the
 * participant adapter's camera switch and the player, so all of their callbacks land here.
 */
class FirstLiveStudioActivity : AppCompatActivity(), LiveStudioView, SyncListener,
    SessionListener, SessionConnectionListener, SessionReconnectListener, ParticipantsAdapter.SwitchCamCallback,
    Player.Listener, MediaSourceEventListener{

    //Sync variables
    private var mSession: Session? = null
    /**
     * Created in onCreate before the first layout pass; every use goes through a safe call.
     */
    private var mParticipantsAdapter: ParticipantsAdapter? = null
    private lateinit var mRecyclerViewers: RecyclerView

    //Syncing
    private var mReconnectTimer: Timer? = null
    /**
     * Maps a participant id to its pending removal task. Putting a new task cancels the one it
     * replaces, and onParticipantReconnected removes and cancels the task, so each id has at most
     * one live timeout.
     */
    private val mReconnectTasks = HashMap<String, TimerTask>()
    /**
     * Set by initSyncSdk once the sync token arrives, and nulled by onDisconnected and onDestroy;
     * until then every group call is skipped through the safe call.
     */
    private var mSyncSdk: SyncSdk? = null

    //Components
    private lateinit var constraintStream: ConstraintLayout
    private lateinit var btnShare: AppCompatImageView
    private lateinit var btnLeft: AppCompatButton
    private lateinit var btnRoom1: AppCompatButton
    private lateinit var btnRoom2: AppCompatButton
    private lateinit var btnRoom3: AppCompatButton
    private lateinit var btnPlay: AppCompatImageView
    private lateinit var btnPause: AppCompatImageView
    private lateinit var viewVolumeUp: View
    private lateinit var viewVolumeDown: View
    private lateinit var viewVolumeMute: View

    //ExoPlayer
    private var mExoPlayerView: StyledPlayerView? = null
    /**
     * The 500 ms position and volume refresh; onPlay cancels and replaces it, so only one runs at
     * a time.
     */
    private var mTimer: Timer? = null
    private lateinit var mExoPlayer: ExoPlayer
    private lateinit var player: StyledPlayerView

    //general
    private var mSessionState = 0
    /**
     * Filled by onWTTokenReceived just before initSession reads it in connect.
     */
    private var mWTToken = ""
    private var mSyncToken = ""
    private var mDisplayName = ""
    private var mStreamLink = ""
    /**
     * Holds "main_content_key", the last audible volume, and "session_connection_key", the flag
     * that onResume uses to reopen the room.
     */
    private var sharedPref: SharedPreferences? = null

    // Connection state
    private val mPresenter = LiveStudioPresenter(this, this)
    /**
     * Banner shown by setConnectionState when the local connection drops or resumes.
     */
    private lateinit var mConnectionState: AppCompatTextView
    /**
     * Hides the banner 3000 ms after a resume; it is cancelled in onDestroy.
     */
    private var mConnectionStateTimer = Timer("MainActivityConnectionThread")

    //Time format
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    //Audio
    private var mAudioManager: AudioManager? = null
    /**
     * The last audible volume, restored when unmuting; it starts from the saved value, or 5 when
     * none is saved.
     */
    private var mVolume: Int? = 0
    /**
     * Last computed position in window-start-adjusted milliseconds, shared by the seek buttons and
     * the sync callbacks.
     */
    private var mCalculatedCurrentPosition = 0L

    /**
     * The order of steps matters: the views and the adapter must be bound before
     * setContentDependsOnConfiguration reads them, and initPlayer must bind btnShare before
     * onResume enables it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_studio)
        // Keeps the display on while this activity is in front, so a long stream does not dim the
        // screen.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A missing extra becomes the text "null" through toString on a null value.
        mDisplayName = intent.extras?.get("display_name_code").toString()
        mStreamLink = intent.extras?.get("video_url").toString()
        // The room code: 0 is the start state with no room, and 11, 22 and 33 select the rooms
        // opened by the three open helpers below.
        mSessionState = intent.extras?.getInt("session_state_key", 0)!!

        sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        // Runs after mAudioManager is set, because setVolumeMuteUnmuteState reads the current
        // stream volume.
        mVolume = sharedPref?.getInt("main_content_key", 5)
        setVolumeMuteUnmuteState()

        mConnectionState = findViewById(R.id.txt_connection_state)

        // Built before initPlayer, which attaches listeners to it and binds it to the view.
        mExoPlayer = ExoPlayer.Builder(this)
            .build()

        mRecyclerViewers = findViewById(R.id.recycler_participants)
        mParticipantsAdapter = ParticipantsAdapter(this)
        // Assigned before setContentDependsOnConfiguration, which sets the adapter's orientation
        // and swaps the layout manager.
        mRecyclerViewers.adapter = mParticipantsAdapter

        player = findViewById(R.id.player)

        constraintStream = findViewById(R.id.constraint_stream)

        btnRoom1 = findViewById(R.id.btn_room1)
        btnRoom2 = findViewById(R.id.btn_room2)
        btnRoom3 = findViewById(R.id.btn_room3)
        btnLeft = findViewById(R.id.btn_left)

        // Needs player, constraintStream, btnLeft and mRecyclerViewers already bound, because the
        // lateinit fields throw when read unset.
        setContentDependsOnConfiguration(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)

        // Each room button first clears the connection flag and the local audio and video state.
        // openLiveStudioActivity then finishes this activity, so rooms replace each other instead
        // of stacking.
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

        // Leaves the room by reopening this activity with code 0, which skips the credentials
        // request and focuses the room buttons.
        btnLeft.setOnClickListener {
            resetSessionState()
            val firstActivityIntent = Intent(this, FirstLiveStudioActivity::class.java)
            firstActivityIntent.putExtra("display_name_code", mDisplayName)
            firstActivityIntent.putExtra("video_url", mStreamLink)
            firstActivityIntent.putExtra("session_state_key", 0)
            openLiveStudioActivity(firstActivityIntent)
        }

        //disable current live stream button
        when (mSessionState) {
            11 -> btnRoom1.isEnabled = false
            22 -> btnRoom2.isEnabled = false
            33 -> btnRoom3.isEnabled = false
        }

        // Credentials are asked for only inside a room. The presenter answers through
        // onWTTokenReceived and onSyncTokenReceived, or onError.
        if (mSessionState != 0)
            mPresenter.getSessionsCredentials(mStreamLink, mSessionState.toString())

        // Also binds btnShare and the other controls that later methods use.
        initPlayer()

        // focus the first room button in the start state, otherwise the left button
        val focusTarget = if (mSessionState == 0) btnRoom1 else btnLeft
        focusTarget.requestFocus()
    }

    /**
     * All three steps share one try, so a throw in an earlier step skips the later ones. Called
     * from onPause and from onError for two error codes.
     */
    private fun clearResources() {
        try {
            mParticipantsAdapter?.clearParticipants()
            mSession?.disconnect()
            mSyncSdk?.stopSync()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Stores the token, then connects at once, so initSession always sees the new value.
     */
    override fun onWTTokenReceived(wtToken: String) {
        mWTToken = wtToken
        initSession()
    }

    /**
     * Stores the token, then builds and starts the sync SDK with it.
     */
    override fun onSyncTokenReceived(syncToken: String) {
        mSyncToken = syncToken
        initSyncSdk()
    }

    override fun onError(error: String) {
        showError(this, error)
    }

    /**
     * The builder result is stored in mSession before run sets the display name and connects, so
     * callbacks from connect already find mSession set.
     */
    private fun initSession() = Session.SessionBuilder(this).setConnectionListener(this)
        .setReconnectListener(this).build(applicationContext).apply {
            mSession = this
        }.run {
            setDisplayName(mDisplayName)
            connect(mWTToken)
        }

    /**
     * handle orientation change
     * @Newconfig
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setContentDependsOnConfiguration(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * handle dependent content when orientation changes
     * @isPortrait
     */
    private fun setContentDependsOnConfiguration(isPortrait: Boolean) {
        // Cloning copies the current constraints, so only the ones the orientation helpers change
        // differ when applyTo runs.
        val set = ConstraintSet()
        set.clone(constraintStream)
        if (isPortrait) {
            setPortraitOrientationStreamView(set)
        } else {
            setLandscapeOrientationStreamView(set)
        }

        set.applyTo(constraintStream)

        mParticipantsAdapter?.setOrientation(isPortrait)
        // Items are rebound, so each one picks up the new orientation from the adapter.
        mParticipantsAdapter?.notifyDataSetChanged()

        // Portrait stretches the list between its constraints, and landscape gives it a fixed
        // side-column width. The layout manager is a 2-column grid in portrait and a single
        // vertical list in landscape.
        mRecyclerViewers.layoutParams.width = if (isPortrait) ConstraintLayout.LayoutParams.MATCH_CONSTRAINT else getRecyclerLandscapeWidth()
        mRecyclerViewers.layoutManager = if (isPortrait) GridLayoutManager(this, 2) else LinearLayoutManager(
            this
        )
    }

    /**
     * set component positions in Landscape Orientation
     * @set
     */
    private fun setLandscapeOrientationStreamView(set: ConstraintSet) {
        // In landscape the player fills the space left of the participant list and above btnLeft.
        // The 16:9 ratio from portrait is replaced, so both edge constraints set the size.
        set.connect(player.id, ConstraintSet.END, mRecyclerViewers.id, ConstraintSet.START)
        set.connect(player.id, ConstraintSet.BOTTOM, btnLeft.id, ConstraintSet.TOP)
        set.setDimensionRatio(player.id, "0")
        set.connect(mRecyclerViewers.id, ConstraintSet.START, player.id, ConstraintSet.END)
        set.connect(mRecyclerViewers.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(mRecyclerViewers.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        set.connect(btnLeft.id, ConstraintSet.END, mRecyclerViewers.id, ConstraintSet.START)
    }

    /**
     * set component positions in Portrait Orientation
     * @set
     */
    private fun setPortraitOrientationStreamView(set: ConstraintSet) {
        // In portrait the player spans the parent's width with its bottom free, so the 16:9 ratio
        // sets its height. The list sits between the player and btnLeft.
        set.connect(player.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        set.clear(player.id, ConstraintSet.BOTTOM)
        set.setDimensionRatio(player.id, "16:9")
        set.connect(mRecyclerViewers.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(mRecyclerViewers.id, ConstraintSet.TOP, player.id, ConstraintSet.BOTTOM)
        set.connect(mRecyclerViewers.id, ConstraintSet.BOTTOM, btnLeft.id, ConstraintSet.TOP)
        set.connect(btnLeft.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
    }

    /**
     * Calculate preferred Recycler View width when orientation changes
     * @value
     */
    private fun getRecyclerLandscapeWidth(): Int {
        // In landscape the display height is the short side. For example, with a height of 1080 px
        // and a 63 px status bar, the width is (1080 - 63) / 3 = 339 px.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val displayHeight = size.y

        return (displayHeight - getStatusBarHeight()) / 3
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // getIdentifier returns 0 when the resource is not found, and then the status bar counts
        // as 0 px.
        var resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * apply stores the built SDK before run starts sync, so sync callbacks can already reach
     * mSyncSdk.
     */
    private fun initSyncSdk() = SyncSdk.SyncSdkBuilder().accessToken(mSyncToken).name(mDisplayName).syncListener(this)
        .build(this).apply {
            mSyncSdk = this
        }.run {
            mSyncSdk?.startSync()
        }

    private fun initPlayer() {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)

        mExoPlayerView = findViewById(R.id.player)
        mExoPlayer.addListener(this)
        // Playback starts by itself once onPlay has prepared the source.
        mExoPlayer.playWhenReady = true
        mExoPlayerView?.player = mExoPlayer
        onPlay(mStreamLink)

        // The control views and all their listeners are bound only inside this block.
        if (mAudioManager != null) {
            btnShare = findViewById(R.id.btn_share_stream)
            btnPlay = findViewById(R.id.btn_player_play)
            btnPause = findViewById(R.id.btn_player_pause)
            viewVolumeUp = findViewById(R.id.volume_up_container)
            viewVolumeDown = findViewById(R.id.volume_down_container)
            viewVolumeMute = findViewById(R.id.volume_mute_container)
            val btnNext: AppCompatImageView = findViewById(R.id.btn_player_next)
            val btnPrevious: AppCompatImageView = findViewById(R.id.btn_player_previous)
            val volumeSeek: SeekBar = findViewById(R.id.volume_seek)

            // The bar's range equals the stream's volume index range, so progress maps one to one
            // to the volume.
            volumeSeek.max = mAudioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
            volumeSeek.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            volumeSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only drags by the user change the volume. The refresh timer sets progress
                    // with fromUser false, so its updates do not feed back here.
                    if (fromUser) {
                        mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                        // Zero is not saved, so unmuting returns to the last audible level and not
                        // to silence.
                        if (progress > 0){
                            mVolume = progress
                            saveVolumeLevel(mVolume!!)
                        }
                        setVolumeMuteUnmuteState()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })

            btnShare.setOnClickListener {
                shareLink()
            }

            // Plays locally and asks the sync group to play; the icon swap shows the opposite
            // action next.
            btnPlay.setOnClickListener {
                mExoPlayer.play()
                mSyncSdk?.groupPlay()
                btnPlay.visibility = View.INVISIBLE
                btnPause.visibility = View.VISIBLE
            }

            btnPause.setOnClickListener {
                // Pauses locally and in the group; onSyncGroupPause on this side only pauses and
                // does not send anything back.
                mExoPlayer.pause()
                mSyncSdk?.groupPause()
                btnPlay.visibility = View.VISIBLE
                btnPause.visibility = View.INVISIBLE
            }

            btnNext.setOnClickListener {
                //seek +10
                if (!mExoPlayer.isCurrentMediaItemLive) {
                    // For example, a current position of 50000 ms with window start 0 gives 60000,
                    // which is sent to the group and also used for the local seek.
                    mCalculatedCurrentPosition = getPlayerCalculatedPosition() + 10000
                    // Peers get the same target as the local seek, which is relative to the window.
                    mSyncSdk?.groupSeek(mCalculatedCurrentPosition)
                    mExoPlayer.seekTo(mCalculatedCurrentPosition - getWindowStartTimeMs(mExoPlayer.currentTimeline))
                }
            }

            btnPrevious.setOnClickListener {
                //seek -10
                if (!mExoPlayer.isCurrentMediaItemLive) {
                    // For example 4000 - 10000 = -6000, which is clamped to the window start, 0 here.
                    val windowStart = getWindowStartTimeMs(mExoPlayer.currentTimeline)
                    mCalculatedCurrentPosition = getPlayerCalculatedPosition() - 10000
                    if (mCalculatedCurrentPosition < windowStart) {
                        mCalculatedCurrentPosition = windowStart
                    }
                    // The group gets the clamped window-adjusted position, while the player gets
                    // it relative to the window.
                    mSyncSdk?.groupSeek(mCalculatedCurrentPosition)
                    mExoPlayer.seekTo(mCalculatedCurrentPosition - windowStart)
                }
            }

            // Lowers the music stream by one index and refreshes the mute icon.
            viewVolumeDown.setOnClickListener {
                val currentVolume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (currentVolume != null) {
                    mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, 0)
                }
                setVolumeMuteUnmuteState()
            }

            // Raises the music stream by one index and refreshes the mute icon.
            viewVolumeUp.setOnClickListener {
                val currentVolume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (currentVolume != null) {
                    mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, 0)
                }
                setVolumeMuteUnmuteState()
            }

            // Toggles mute. When audible, it saves the current level to mVolume and the
            // preferences, then sets 0. When silent, it restores mVolume, for example 7 after
            // muting from 7.
            viewVolumeMute.setOnClickListener {
                val currentVolume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (currentVolume!! > 0) {
                    mVolume = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                    if (mVolume!! > 0){
                        saveVolumeLevel(mVolume!!)
                    }
                    mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                }else {
                    mAudioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume!!, 0)
                }
                setVolumeMuteUnmuteState()
            }
        }
    }

    /**
     * The icon and text show the next action: mute while the volume is above 0, unmute at 0.
     */
    private fun setVolumeMuteUnmuteState() {
        val muteIcon: AppCompatImageView = findViewById(R.id.btn_volume_mute)
        val muteText: AppCompatTextView = findViewById(R.id.txt_volume_mute)

        if (mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!! > 0){
            val icon: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_volume_mute)
            if (icon != null) {
                muteIcon.setImageDrawable(icon)
            }
            muteText.text = getText(R.string.txt_volume_mute)
        } else {
            val icon: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_volume_up)
            if (icon != null) {
                muteIcon.setImageDrawable(icon)
            }
            muteText.text = getText(R.string.txt_volume_unmute)
        }
    }

    /**
     * apply writes the preference in the background; the in-memory value updates at once.
     */
    private fun saveVolumeLevel(soundLevel: Int){
        val editor = sharedPref?.edit()
        editor?.putInt("main_content_key", soundLevel)
        editor?.apply()
    }

    /**
     * currentPosition is relative to the window, and adding the window start turns it into the
     * position shared with the sync group. For example, 30000 + 0 = 30000 for a stream without
     * wall-clock times. The result is also kept in mCalculatedCurrentPosition.
     */
    private fun getPlayerCalculatedPosition(): Long {
        val playerCurrentPosition = mExoPlayer.currentPosition
        val windowStart = getWindowStartTimeMs(mExoPlayer.currentTimeline)

        mCalculatedCurrentPosition = (playerCurrentPosition + windowStart)

        return mCalculatedCurrentPosition
    }

    /**
     * Reads the first window's start time in milliseconds. It gives 0 for a null or empty timeline
     * and for any start that is not positive, including an unset one, which is negative.
     */
    private fun getWindowStartTimeMs(timeLine: Timeline?): Long {
        if (timeLine != null && !timeLine.isEmpty) {
            val window = Timeline.Window()
            timeLine.getWindow(0, window)
            if (window.windowStartTimeMs > 0) {
                return window.windowStartTimeMs
            }
        }
        return 0L
    }

    /**
     * Restarts the refresh timer, then loads the URL as an HLS source. Calling it again, for
     * example after a player error, replaces both.
     */
    private fun onPlay(url: String) {
        mTimer?.cancel()
        mTimer = null
        mTimer = Timer(System.currentTimeMillis().toString()).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // The label and bar update only while playing; when paused they keep their
                        // last values.
                        if (mExoPlayer.isPlaying) {
                            // A wall-clock position shows as local time of day, a plain one in UTC as the time played
                            dateFormat.timeZone = if (getWindowStartTimeMs(mExoPlayer.currentTimeline) > 0) TimeZone.getDefault() else TimeZone.getTimeZone("UTC")
                            findViewById<AppCompatTextView>(R.id.player_position).text =
                                dateFormat.format(Date(onGetPlayerPosition()))

                            if (mAudioManager != null) {
                                val bar: SeekBar = findViewById(R.id.volume_seek)
                                // Follows volume changes made outside this screen, such as the
                                // hardware keys.
                                bar.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                            }
                        }
                    }
                }
            }, 0, 500)
        }

        // A parse or source error is printed and the player is left without a new source.
        try {
            val uri = Uri.parse(url)
            mExoPlayer.setMediaSource(
                buildMediaSource(
                    uri,
                    Handler(Looper.getMainLooper())
                )
            )
            mExoPlayer.prepare()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Allows chunkless preparation. Source events are delivered to this activity through the
     * main-thread handler, since it implements MediaSourceEventListener.
     */
    private fun buildMediaSource(uri: Uri, handler: Handler): MediaSource {
        val mediaSource = HlsMediaSource.Factory(DefaultDataSource.Factory(this))
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(uri))
        mediaSource.addEventListener(handler, this)
        return mediaSource
    }

    /**
     * Disconnects the session and stops sync, but does not rebuild them on resume; the flag path
     * in onResume reopens the room to get new credentials.
     */
    override fun onPause() {
        super.onPause()

        clearResources()
        mExoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        // Enables the share button again after shareLink disabled it before opening the chooser.
        btnShare.isEnabled = true


        // The flag is set only by onConnected. It is cleared before the delayed reopen, so the
        // reopened activity does not reopen itself again on its own resume.
        if (sharedPref?.getBoolean("session_connection_key", false) == true){
            val editor = sharedPref?.edit()
            editor?.putBoolean("session_connection_key", false)
            editor?.apply()

            //reopen the current room after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                // Code 0 opens nothing, so the start screen just stays.
                when (mSessionState) {
                    11 -> openFirstLiveStudioActivity()
                    22 -> openSecondLiveStudioActivity()
                    33 -> openThirdLiveStudioActivity()
                }
            }, 1000)
        }
    }

    /**
     * Clears the flag so a later resume elsewhere does not read a stale connected state.
     */
    override fun onBackPressed() {
        resetSessionState()
        super.onBackPressed()
    }

    /**
     * Clears the connection flag and the session's local audio and video state; called before
     * every room change and on back.
     */
    private fun resetSessionState() {
        val editor = sharedPref?.edit()
        editor?.putBoolean("session_connection_key", false)
        editor?.apply()

        mSession?.resetLocalAudioVideoState()
    }

    /**
     * Both timers are cancelled so no task posts to this activity after it is gone. The player is
     * stopped and cleared before it is released.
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
     * @state the current [ExoPlayer] state
     */
    override fun onPlaybackStateChanged(state: Int) {
        // The spinner shows only while buffering.
        val loader: ProgressBar = findViewById(R.id.contentLoadingProgressBar)

        when (state) {
            Player.STATE_IDLE -> loader.visibility = View.GONE
            Player.STATE_BUFFERING -> loader.visibility = View.VISIBLE
            Player.STATE_READY -> loader.visibility = View.GONE
            Player.STATE_ENDED -> loader.visibility = View.GONE
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        //restart play if possible, 3 s later so a stream that keeps failing is not reloaded at once
        if (!isFinishing) {
            showError(this, "Error while playing stream")
            mExoPlayer.stop()
            // Skipped if the activity has been destroyed within the 3000 ms. Otherwise onPlay
            // replaces the timer and reloads the same link.
            Handler(Looper.getMainLooper()).postDelayed({ if (!isDestroyed) onPlay(mStreamLink) }, 3000)
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        // Shows the current speed, which sync changes through onSetPlaybackRate.
        findViewById<AppCompatTextView>(R.id.rate).text = playbackParameters.speed.toString()
    }

    override fun onClientList(syncClientList: List<SyncClient>) {
        Log.d("LiveStudioActivity", syncClientList.toTypedArray().contentToString())
    }

    /**
     * Sync sets the speed to close the gap with the group. At exactly 1f a new SyncInfo is passed
     * to onSyncInfo to redraw the delta and accuracy views.
     */
    override fun onSetPlaybackRate(rate: Float) {
        mExoPlayer.playbackParameters = PlaybackParameters(rate)

        if (rate == 1f) {
            onSyncInfo(SyncInfo())
        }
    }

    override fun onPlaybackFromPosition(position: Long) {
        // A seek is applied only while playing and ready, and never on a live item. Otherwise the
        // request is dropped. The position is one from onGetPlayerPosition, so the window start
        // comes off it.
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY && !mExoPlayer.isCurrentMediaItemLive) {
            mExoPlayer.seekTo(position - getWindowStartTimeMs(mExoPlayer.currentTimeline))
        }
    }

    /**
     * Sync reads the position through this callback. It is 0 unless the player is playing and
     * ready, so a paused or buffering player reports no position.
     */
    override fun onGetPlayerPosition(): Long {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            mCalculatedCurrentPosition = getPlayerCalculatedPosition()
            return mCalculatedCurrentPosition
        }
        return 0
    }

    /**
     * Like the position, the rate is reported as 0 unless the player is playing and ready.
     */
    override fun onGetPlaybackRate(): Float {
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY) {
            return mExoPlayer.playbackParameters.speed
        }
        return 0F
    }

    override fun onSyncInfo(syncInfo: SyncInfo) {
        // A delta of 0 clears the view. Accuracy shows only strictly between 0 and 100, so 100.0
        // also clears it.
        findViewById<AppCompatTextView>(R.id.delta).text =
            if (syncInfo.delta != 0L) "${syncInfo.delta} ms" else ""
        findViewById<AppCompatTextView>(R.id.accuracy).text =
            if (syncInfo.accuracy > 0.0f && syncInfo.accuracy < 100.0f) "${syncInfo.accuracy} %" else ""
    }

    override fun onSyncDisconnected() {}

    /**
     * The group pause is applied without calling back into the group, so it does not echo.
     */
    override fun onSyncGroupPause(clientId: String) {
        mExoPlayer.pause()
    }

    override fun onSyncGroupPlay(clientId: String) {
        mExoPlayer.play()
    }

    override fun onSyncGroupSeek(clientId: String, position: Long) {
        // This uses the same conditions and positions as onPlaybackFromPosition.
        if (mExoPlayer.isPlaying && mExoPlayer.playbackState == Player.STATE_READY && !mExoPlayer.isCurrentMediaItemLive) {
            mExoPlayer.seekTo(position - getWindowStartTimeMs(mExoPlayer.currentTimeline))
        }
        // Confirms the seek to the group even when the local seek was skipped by the conditions
        // above.
        mSyncSdk?.groupSeekSuccess(position)
    }

    /**
     * Sets the flag that lets onResume reopen this room after onPause disconnected it, then caps
     * the video at 480 by 320 and 15 frames per second.
     */
    override fun onConnected(participants: List<Participant>) {
        val editor = sharedPref?.edit()
        editor?.putBoolean("session_connection_key", true)
        editor?.apply()

        //adjust resolution and frame rate
        mSession?.apply {
            adjustResolution(480, 320)
            adjustFrameRate(15)
        }
    }

    /**
     * Dropping both references makes later safe calls, such as the group calls from the player
     * buttons, do nothing.
     */
    override fun onDisconnected() {
        mSession?.resetLocalAudioVideoState()
        mParticipantsAdapter?.clearParticipants()
        mSyncSdk?.stopSync()
        mSession = null
        mSyncSdk = null
    }

    /**
     * Only codes 101 and 106 also tear down the session and sync; every other error just shows its
     * message.
     */
    override fun onError(error: SessionError) {
        if (isFinishing) return

        val code = error.code
        if (code == 101 || code == 106) {
            clearResources()
        }
        showError(this, error.message.toString())
    }

    /**
     * This and the participant callbacks below skip adapter updates once the activity is
     * finishing.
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

    override fun onLocalConnectionLost() {
        if (isFinishing) return

        setConnectionState(R.string.txt_connection_lost, false)
    }

    override fun onLocalConnectionResumed() {
        if (isFinishing) return

        setConnectionState(R.string.txt_connection_resumed, true)
    }

    /**
     * Marks the participant as lost and schedules its removal. The also block stores the task
     * under the id before scheduling, cancelling any earlier task for the same id, so only the
     * latest timeout can fire.
     */
    override fun onRemoteConnectionLost(participantId: String) {
        if (isFinishing) return

        mParticipantsAdapter?.remoteParticipantConnectionLost(participantId)

        //remove participant view if not reconnected in 15 sec.
        mReconnectTimer = mReconnectTimer ?: Timer("MainActivityReconnectThread")
        // The participant is removed after 15000 ms unless its task is cancelled first. Every lost
        // participant waits on this one timer.
        mReconnectTimer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    mParticipantsAdapter?.removeParticipant(participantId)
                }
            }
        }.also { mReconnectTasks.put(participantId, it)?.cancel() }, 15000)
    }

    /**
     * Set the connection state of local user - @isConnected
     * @strConnectionState
     * @isConnected - tell if user is connected or disconnected
     */
    private fun setConnectionState(strConnectionState: Int, isConnected: Boolean) {
        // A lost connection shows a red banner that stays. A resume shows a green one that the
        // shared timer hides after 3000 ms.
        if (this.isFinishing) return

        val backgroundColor = if (isConnected) R.color.colorGreen else R.color.colorRed

        //update view
        mConnectionState.text = getString(strConnectionState)
        mConnectionState.setBackgroundColor(ContextCompat.getColor(this, backgroundColor))
        if (mConnectionState.visibility != View.VISIBLE)
            mConnectionState.visibility = View.VISIBLE

        if (isConnected) {
            mConnectionStateTimer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { mConnectionState.visibility = View.GONE }
                }
            }, 3000)
        }
    }

    override fun onParticipantReconnected(participantId: String, oldParticipantId: String) {
        // The returning participant's removal is cancelled even when finishing, so it does not fire.
        mReconnectTasks.remove(oldParticipantId)?.cancel()
        if (this.isFinishing) {
            return
        }
        // The progress indicator is stopped under the old id, the one the adapter knew before the
        // reconnect.
        mParticipantsAdapter?.progressConnection(oldParticipantId, false)
    }

    /**
     * start reconnecting progress for remote user
     * @participantId - remote participant Id
     */
    override fun onParticipantReconnecting(participantId: String) {
        // Shows reconnect progress and schedules removal after 7000 ms. Like a lost connection, it
        // replaces and cancels any pending task for the id, for example an earlier 15000 ms one.
        if (this.isFinishing) return

        mParticipantsAdapter?.progressConnection(participantId, true)

        //remove participant if not reconnected in 7 sec.
        mReconnectTimer = mReconnectTimer ?: Timer("MainActivityReconnectThread")
        mReconnectTimer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    mParticipantsAdapter?.removeParticipant(participantId)
                }
            }
        }.also { mReconnectTasks.put(participantId, it)?.cancel() }, 7000)
    }

    private fun shareLink() {
        if (isFinishing) {
            return
        }

        // Disabled so a second tap cannot open another chooser; onResume enables it again.
        btnShare.isEnabled = false
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        // The shared text is a fixed prefix followed by mSessionState, for example ending in 22
        // for the room opened by openSecondLiveStudioActivity.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/" + mSessionState)
        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    /**
     * Adds the display name and stream link to the given intent. This activity finishes only if
     * startActivity succeeds; on a throw it stays open.
     */
    private fun openLiveStudioActivity(intent: Intent){
        intent.putExtra("display_name_code", mDisplayName)
        intent.putExtra("video_url", mStreamLink)

        try {
            startActivity(intent)
            finish()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Reopens this activity with code 11, which disables btnRoom1 and requests that room's
     * credentials.
     */
    private fun openFirstLiveStudioActivity() {
        val firstActivityIntent = Intent(this, FirstLiveStudioActivity::class.java)
        firstActivityIntent.putExtra("session_state_key", 11)
        openLiveStudioActivity(firstActivityIntent)
    }

    /**
     * Starts SecondLiveStudioActivity with code 22.
     */
    private fun openSecondLiveStudioActivity() {
        val secondActivityIntent = Intent(this, SecondLiveStudioActivity::class.java)
        secondActivityIntent.putExtra("session_state_key", 22)
        openLiveStudioActivity(secondActivityIntent)
    }

    /**
     * Starts ThirdLiveStudioActivity with code 33.
     */
    private fun openThirdLiveStudioActivity() {
        val thirdActivityIntent = Intent(this, ThirdLiveStudioActivity::class.java)
        thirdActivityIntent.putExtra("session_state_key", 33)
        openLiveStudioActivity(thirdActivityIntent)
    }

}
