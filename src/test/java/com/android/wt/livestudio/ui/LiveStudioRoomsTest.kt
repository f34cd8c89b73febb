/*
 * Checks navigation between the three room screens and the layout of their controls. open adds the
 * name and stream extras and builds whichever activity the intent names, so it serves both intents
 * made here and those a screen has started. The first test clicks each room button from the start
 * screen and from that room's own screen, expecting the room's class with state 11, 22 or 33, that
 * room's button disabled, and the left button leading back to the first screen in state 0. The
 * second test turns a 360x640 dp screen to landscape and back and checks that every control lies
 * inside the stream layout and overlaps no other control, the player or the participant list.
 */
package com.android.wt.livestudio.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.Button
import com.android.wt.livestudio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LiveStudioRoomsTest {

    private fun open(intent: Intent): Activity {
        intent.putExtra("display_name_code", "Ann").putExtra("video_url", "http://127.0.0.1:9/none.m3u8")
        // The cast is unchecked; a class that is not an Activity fails only when the build uses
        // it.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test
    fun roomButtonsOpenTheirRoomsAndLeftGoesBackToTheStart() {
        val start = open(Intent(RuntimeEnvironment.getApplication(), FirstLiveStudioActivity::class.java).putExtra("session_state_key", 0))
        val buttons = listOf(R.id.btn_room1, R.id.btn_room2, R.id.btn_room3)
        assertTrue(buttons.all { start.findViewById<Button>(it).isEnabled })

        val rooms = listOf(FirstLiveStudioActivity::class.java, SecondLiveStudioActivity::class.java, ThirdLiveStudioActivity::class.java)
        for ((index, screen) in rooms.withIndex()) {
            // From the start screen and from a fresh screen of the target class in state 0.
            for (from in listOf(start, open(Intent(start, screen).putExtra("session_state_key", 0)))) {
                from.findViewById<Button>(buttons[index]).performClick()
                val next = shadowOf(from).nextStartedActivity
                assertEquals(screen.name, next.component!!.className)
                // The state is 11 times the room number: index 0 gives 11, index 2 gives 33.
                assertEquals(11 * (index + 1), next.getIntExtra("session_state_key", 0))
                val room = open(next)
                assertFalse(room.findViewById<Button>(buttons[index]).isEnabled)

                room.findViewById<Button>(R.id.btn_left).performClick()
                val back = shadowOf(room).nextStartedActivity
                assertEquals(FirstLiveStudioActivity::class.java.name, back.component!!.className)
                // The default -1 makes a missing extra fail, instead of passing as 0.
                assertEquals(0, back.getIntExtra("session_state_key", -1))
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun buttonsAndVolumeControlsShowInFullBesideThePlayerAndTheListInBothOrientations() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FirstLiveStudioActivity::class.java)
        val controller = Robolectric.buildActivity(FirstLiveStudioActivity::class.java,
            intent.putExtra("display_name_code", "Ann").putExtra("video_url", "http://127.0.0.1:9/none.m3u8")).setup()
        val controls = listOf(R.id.btn_left, R.id.btn_room1, R.id.btn_room2, R.id.btn_room3,
            R.id.volume_down_container, R.id.volume_mute_container, R.id.volume_up_container)
        for (orientation in listOf("+land", "+port")) {
            // The + adds the orientation to the qualifiers of @Config, and configurationChange
            // then applies it to the running screen.
            RuntimeEnvironment.setQualifiers(orientation)
            controller.configurationChange()
            shadowOf(Looper.getMainLooper()).idle()
            val screen = controller.get().findViewById<View>(R.id.constraint_stream)
            // getHitRect gives the view's bounds in its parent's coordinates.
            fun box(id: Int) = Rect().also { screen.findViewById<View>(id).getHitRect(it) }
            for (control in controls) {
                assertTrue(orientation, Rect(0, 0, screen.width, screen.height).contains(box(control)))
                // Each control is compared with every other control and with the player and the
                // participant list.
                for (other in controls - control + R.id.player + R.id.recycler_participants)
                    assertFalse(orientation, Rect.intersects(box(control), box(other)))
            }
        }
    }
}
