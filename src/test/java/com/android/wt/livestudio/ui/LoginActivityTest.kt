/*
 * Drives the login screen under Robolectric through its saved preferences, its stream chooser, an
 * opening link and the sign-in button, and checks what it shows, saves and starts. Cases write the
 * shared preferences that the screen reads before launching it, so order matters: a value put
 * after a launch is seen only by a later launch. Results and started activities are read from the
 * Robolectric shadows of the activities, and toasts from ShadowToast.
 */
package com.android.wt.livestudio.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.wt.livestudio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Opened on the Robolectric application, so the launched activity and these assertions share
     * one preferences file; Robolectric resets application state between tests, so values do not
     * carry over from one case to the next.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.android.wt.livestudio.PREFERENCES", Context.MODE_PRIVATE)

    /**
     * setup() creates, starts and resumes the activity; every call builds a new instance, which
     * reads the preferences afresh.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun startShowsVersionAndWhatWasSaved() {
        // apply() updates the in-memory preferences at once, so the activity launched on the next
        // line already sees both values.
        prefs.edit().putString("display_name_code", "Ann").putString("video_name", "Bip bop 4X3").apply()
        val activity = launch()
        assertEquals("1.7.9", activity.findViewById<TextView>(R.id.app_version).text.toString())
        assertEquals("Ann", activity.findViewById<EditText>(R.id.display_name).text.toString())
        assertEquals("Bip bop 4X3", activity.findViewById<Button>(R.id.choose_stream).text.toString())
    }

    @Test
    fun chosenStreamIsReturnedSavedAndShown() {
        val login = launch()
        // nextStartedActivityForResult takes the request the click made, so its intent can be
        // replayed to launch the chooser and later matched to the result.
        login.findViewById<Button>(R.id.choose_stream).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        // Robolectric does not start the next activity itself, so the chooser is built by hand
        // from the same intent.
        val chooser = Robolectric.buildActivity(ChooseStreamActivity::class.java, request.intent).setup().get()
        val list = chooser.findViewById<RecyclerView>(R.id.recycler_streams)
        assertEquals(3, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val result = shadowOf(chooser)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // receiveResult hands the chooser's result code and intent back to the login screen, as
        // onActivityResult would, matched by the request intent.
        shadowOf(login).receiveResult(request.intent, result.resultCode, result.resultIntent)
        assertEquals("Bip bop 4X3", login.findViewById<Button>(R.id.choose_stream).text.toString())
        assertEquals("Bip bop 4X3", prefs.getString("video_name", null))
        // The url is not fixed in the test: whatever the chooser put in its result is what must
        // have been saved.
        assertEquals(result.resultIntent.getStringExtra("video_url"), prefs.getString("video_url", null))
    }

    @Test
    fun linkOpensItsRoomWithTheSavedStreamOnce() {
        prefs.edit().putString("video_name", "Bip bop 4X3").putString("video_url", "http://127.0.0.1/live.m3u8").apply()
        val link = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).setData(Uri.parse("https://share.example/22"))
        // The controller is kept rather than only the activity, so the lifecycle can be driven
        // again below.
        val login = Robolectric.buildActivity(LoginActivity::class.java, link).setup()
        val started = shadowOf(login.get()).nextStartedActivity
        // 22 comes from the link's path and the url from the saved preferences; the default 0
        // would mean the extra was missing.
        assertEquals(listOf(22, "http://127.0.0.1/live.m3u8"), listOf(started.getIntExtra("session_state_key", 0), started.getStringExtra("video_url")))
        // back on this screen, the link is not followed again
        login.pause().stop().restart().start().resume()
        // nextStartedActivity removes what it returns, so the first start is already consumed and
        // null here means nothing new was started after the restart.
        assertNull(shadowOf(login.get()).nextStartedActivity)
    }

    @Test
    fun signInNeedsAStreamAndBothPermissions() {
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted up front, so the first two clicks are decided by the saved
        // stream alone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        var login = launch()
        login.findViewById<Button>(R.id.sign_in).performClick()
        assertEquals("Please, select a stream to watch!", ShadowToast.getTextOfLatestToast())

        prefs.edit().putString("video_url", "http://127.0.0.1/live.m3u8").apply()
        // A new launch is needed to pick up the url saved after the first one.
        login = launch()
        login.findViewById<EditText>(R.id.display_name).setText("Bob")
        login.findViewById<Button>(R.id.sign_in).performClick()
        val started = shadowOf(login).nextStartedActivity
        assertEquals(FirstLiveStudioActivity::class.java.name, started.component!!.className)
        assertEquals("Bob", started.getStringExtra("display_name_code"))
        assertEquals("http://127.0.0.1/live.m3u8", started.getStringExtra("video_url"))
        // The default of -1 tells a sent 0 apart from a missing extra: signing in without a link
        // passes 0.
        assertEquals(0, started.getIntExtra("session_state_key", -1))

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        login.findViewById<Button>(R.id.sign_in).performClick()
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // No dialog appears under Robolectric, so the denial is fed back by calling
        // onRequestPermissionsResult directly with request code 1.
        login.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Camera and Microphone permissions not allowed", ShadowToast.getTextOfLatestToast())
    }
}
