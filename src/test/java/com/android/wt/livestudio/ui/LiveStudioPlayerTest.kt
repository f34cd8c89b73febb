package com.android.wt.livestudio.ui

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.android.wt.livestudio.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.wtsync.sdk.SyncListener
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import standin.HlsServer
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class LiveStudioPlayerTest {

    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        // Robolectric has no AAC decoder: give it one as a device has, 1024 silent samples a frame.
        val aac = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC) }
        // AAC LC is the only profile the decoder declares.
        val lc = CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
                CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setProfileLevels(arrayOf(lc)).build()
            ).build()
        )
        // 64 and 2048 are the input and output buffer sizes; every frame is 2048 zero bytes, which
        // is the 1024 silent samples of the comment above at two bytes a sample.
        ShadowMediaCodec.addDecoder(MimeTypes.AUDIO_AAC, ShadowMediaCodec.CodecConfig(64, 2048) { _, out -> out.put(ByteArray(2048)) })
        StandIns.start()
    }

    @After
    fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    private fun open(url: String = HlsServer.playlist, screen: Class<out Activity> = FirstLiveStudioActivity::class.java, state: Int = 0): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
            .putExtra("session_state_key", state).putExtra("video_url", url).putExtra("display_name_code", "Ann")
        // The controller is added before setup, so tearDown still finds a screen whose setup
        // failed.
        return Robolectric.buildActivity(screen, intent).also { screens += it }.setup().get()
    }

    /** Runs the main looper, its clock moving, until [done], for at most 20 s. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * The !! fails the test at once if no player is attached to the view.
     */
    private fun Activity.player() = findViewById<StyledPlayerView>(R.id.player).player!!
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Waits for playback, expects the loader hidden by then, then waits for the position label to
     * be filled and then to change, which shows the ticker updating it.
     */
    private fun playsAndPositionMoves(screen: Activity) {
        until { screen.player().isPlaying }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.contentLoadingProgressBar).visibility)
        until { screen.text(R.id.player_position).isNotEmpty() }
        val shown = screen.text(R.id.player_position)
        until { screen.text(R.id.player_position) != shown }
    }

    @Test
    fun streamPlaysAndPositionMoves() = playsAndPositionMoves(open())

    @Test
    fun pauseThenPlay() {
        val screen = open()
        playsAndPositionMoves(screen)
        screen.click(R.id.btn_player_pause)
        // Checked right after the click, with no looper turn, so the pause has to take effect at
        // once.
        assertFalse(screen.player().isPlaying)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_player_play).visibility)
        val held = screen.text(R.id.player_position)
        // two ticks of the 500 ms ticker leave the label as it was
        val t = System.currentTimeMillis()
        // About 1.2 s of real time, with the looper's clock moving alongside, covers two 500 ms
        // ticks with margin.
        until { System.currentTimeMillis() > t + 1200 }
        assertEquals(held, screen.text(R.id.player_position))
        screen.click(R.id.btn_player_play)
        // After play the play button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.btn_player_play).visibility)
        until { screen.player().isPlaying && screen.text(R.id.player_position) != held }
    }

    @Test
    fun tenSecondsForwardAndBackClampedAtStartAndPeersSeekInWallClockTime() {
        // the stream again, its window starting at a wall-clock time
        val wallClock = "data:application/vnd.apple.mpegurl;base64," + Base64.getEncoder().encodeToString(URL(HlsServer.playlist).readText()
            .replaceFirst("#EXTINF", "#EXT-X-PROGRAM-DATE-TIME:2024-01-01T00:00:00Z\n#EXTINF")
            .replace(Regex("\\d\\.aac")) { HlsServer.playlist.replace("stream.m3u8", it.value) }.toByteArray())
        for ((url, room) in listOf(HlsServer.playlist to FirstLiveStudioActivity::class.java, wallClock to FirstLiveStudioActivity::class.java,
                wallClock to SecondLiveStudioActivity::class.java, wallClock to ThirdLiveStudioActivity::class.java)) {
            val screen = open(url, room)
            val player = screen.player()
            until { player.isPlaying }
            screen.click(R.id.btn_player_pause)
            // paused before 10 s: back clamps at 0, then every step is exact
            for ((button, position) in listOf(R.id.btn_player_previous to 0L, R.id.btn_player_next to 10_000L,
                    R.id.btn_player_next to 20_000L, R.id.btn_player_previous to 10_000L)) {
                // Each click is followed by a wait for STATE_READY, then the exact position: from
                // under 10 s back gives 0, forward gives 10 000 then 20 000 ms, back gives 10 000
                // ms.
                screen.click(button)
                until { player.playbackState == Player.STATE_READY }
                assertEquals(position, player.currentPosition)
            }
            // a peer asks for this screen's reported position 20 s on
            screen.click(R.id.btn_player_play)
            until { player.isPlaying }
            (screen as SyncListener).onPlaybackFromPosition(screen.onGetPlayerPosition() + 20_000)
            // The peer asks for the reported position, about 10 s, plus 20 s, so about 30 000 ms,
            // give or take 1 s of playback during the call.
            assertEquals(30_000.0, player.currentPosition.toDouble(), 1_000.0)
            // removeLast takes this screen out of screens, so tearDown does not close it a second
            // time.
            screens.removeLast().pause().stop().destroy()
        }
    }

    @Test
    fun muteThenUnmuteRestoresTheSavedLevel() {
        val screen = open()
        val audio = screen.getSystemService(AudioManager::class.java)
        val seek = screen.findViewById<SeekBar>(R.id.volume_seek)
        // Calls the listener as a user drag to 4 would, with fromUser true.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 4, true)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Up raises the level to 5; down brings it back to 4, and mute then sets 0 and switches
        // the label to the unmute text.
        screen.click(R.id.volume_up_container)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        screen.click(R.id.volume_down_container)
        screen.click(R.id.volume_mute_container)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(screen.getString(R.string.txt_volume_unmute), screen.text(R.id.txt_volume_mute))
        // a new screen reads the level saved under main_content_key
        val next = open()
        // The new screen's mute button unmutes to 4, the level before the mute, and shows the mute
        // text again.
        next.click(R.id.volume_mute_container)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(next.getString(R.string.txt_volume_mute), next.text(R.id.txt_volume_mute))
    }

    @Test
    fun shareOpensChooserWithTheRoomLink() {
        val screen = open()
        screen.click(R.id.btn_share_stream)
        // The share click starts the chooser, which wraps the share intent in EXTRA_INTENT.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The link ends in the screen's session state, 0 here and 22 in the room test below.
        assertEquals("https://share.example/0", share.getStringExtra(Intent.EXTRA_TEXT))
        // The button stays disabled after sharing; the room test below expects it enabled again
        // after a pause and resume.
        assertFalse(screen.findViewById<View>(R.id.btn_share_stream).isEnabled)
    }

    @Test
    fun streamThatAnswersNothingShowsErrorAndStartsAgainAfterAPause() {
        // ServerSocket(0) takes a free port and use closes it, so connections to that port are
        // expected to be refused.
        val closed = ServerSocket(0).use { it.localPort }
        for (room in listOf(FirstLiveStudioActivity::class.java, SecondLiveStudioActivity::class.java, ThirdLiveStudioActivity::class.java)) {
            // Clears earlier toasts so an old one cannot satisfy the wait below.
            ShadowToast.reset()
            val screen = open("http://127.0.0.1:$closed/stream.m3u8", room)
            until { ShadowToast.getTextOfLatestToast() == "Error while playing stream" }
            // After the error the player is idle.
            assertEquals(Player.STATE_IDLE, screen.player().playbackState)
            // started again 3 s on: buffering, with the loader shown
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // Three seconds of looper time later the screen has prepared again: buffering, with
            // the loader visible.
            assertEquals(Player.STATE_BUFFERING, screen.player().playbackState)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.contentLoadingProgressBar).visibility)
            screens.removeLast().pause().stop().destroy()
        }
    }

    @Test
    fun roomScreenPlaysAndSharesItsRoom() {
        // State 22 is the room that SecondLiveStudioActivity is opened for here.
        val screen = open(screen = SecondLiveStudioActivity::class.java, state = 22)
        playsAndPositionMoves(screen)
        screen.click(R.id.btn_share_stream)
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://live-studio.example/22", share.getStringExtra(Intent.EXTRA_TEXT))
        // back from the chooser, the link can be shared again
        screens.last().pause().resume()
        // Pausing and resuming, as on return from the chooser, enables the share button again.
        assertTrue(screen.findViewById<View>(R.id.btn_share_stream).isEnabled)
    }
}
