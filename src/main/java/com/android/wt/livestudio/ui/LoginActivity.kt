/*
 * Lets the user pick a stream and type a display name, then opens FirstLiveStudioActivity with
 * both. The chosen stream's name and URL and the display name are kept in a private shared
 * preferences file, and later steps read them back from there rather than from fields. Signing in
 * first checks microphone and camera permissions, then saves the name and stops with a message
 * while no stream URL is stored. A launch URI whose last path segment is a number skips the button
 * and opens that room directly from onStart.
 */
package com.android.wt.livestudio.ui

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.wt.livestudio.R
import com.android.wt.livestudio.util.showError

/**
 * Login screen.
 * The user enters a display name and selects a streaming source
 * before attempting to create a session.
 */

class LoginActivity: AppCompatActivity() {

    /**
     * Keys for both intent extras and preference entries. The stream URL and name use the same key
     * in the picker's result and in the preference file.
     */
    companion object {
        const val DISPLAY_NAME_CODE = "display_name_code"
        const val SESSION_STATE_KEY = "session_state_key"
        const val SESSION_CONNECTION_KEY = "session_connection_key"
        const val EXTRA_VIDEO_NAME = "video_name"
        const val EXTRA_STREAM_URL = "video_url"
        const val MAIN_CONTENT_VOLUME_KEY = "main_content_key"
    }
    /**
     * Filled in onCreate from the saved name, so onStart, which runs after onCreate, can read it.
     */
    private lateinit var mDisplayName: AppCompatEditText
    private lateinit var mChooseStream: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val version = findViewById<AppCompatTextView>(R.id.app_version)
        version.text = applicationContext.packageManager.
                getPackageInfo(applicationContext.packageName, 0).versionName

        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE)
        mChooseStream = findViewById(R.id.choose_stream)
        mChooseStream.text = sharedPref.getString(EXTRA_VIDEO_NAME, "")
        mChooseStream.setOnClickListener {
            // Disabled while the picker is open, so a second tap starts no second picker; onResume
            // enables it again when this screen returns.
            mChooseStream.isEnabled = false
            startActivityForResult(Intent(this, ChooseStreamActivity::class.java),1)
        }

        mDisplayName = findViewById(R.id.display_name)
        mDisplayName.setText(sharedPref.getString(DISPLAY_NAME_CODE, ""))
        findViewById<View>(R.id.sign_in).setOnClickListener { checkMediaPermissions() }

        // The keyboard's Done action signs in just like the button. Other actions return false so
        // their default handling still runs.
        mDisplayName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkMediaPermissions()
                true
            } else {
                false
            }
        }
    }

    private fun checkMediaPermissions() {
        val permissionRecordAudio = ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)
        val permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        // checkSelfPermission gives 0 for granted and -1 for denied, so the sum is 0 only when
        // both are granted; one denial gives -1 and two give -2.
        if (permissionRecordAudio + permissionCamera != 0) {
            // Request code 1 is the one checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), 1)
        } else {
            signIn()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Both results must be present and granted: the first is compared with PERMISSION_GRANTED
        // and the second with the first.
        if (requestCode == 1 && grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[0] == grantResults[1]) {
            signIn()
        } else {
            signIn()
            onError("Camera and Microphone permissions not allowed")
        }
    }

    override fun onResume() {
        super.onResume()
        mChooseStream.isEnabled = true
    }

    override fun onStart() {
        super.onStart()
        try {
            // The session id is the last path segment of the launch URI, the room of a shared link,
            // e.g. ".../22" gives room 22. An id that is not a number is only printed below.
            val sessionId = intent?.dataString?.substringAfterLast("/")
            val openLiveStudioIntent = Intent(this, FirstLiveStudioActivity::class.java)
            openLiveStudioIntent.putExtra(DISPLAY_NAME_CODE, mDisplayName.text.toString())
            // The URL is taken from preferences, as saved by onActivityResult, and may be empty if
            // no stream was picked.
            openLiveStudioIntent.putExtra(EXTRA_STREAM_URL, getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).getString(EXTRA_STREAM_URL, ""))
            if (!sessionId.isNullOrEmpty()) {
                openLiveStudioIntent.putExtra(SESSION_STATE_KEY, sessionId.toInt())
                // The link is followed once, not again when the user comes back to this screen.
                intent.data = null
                startActivity(openLiveStudioIntent)
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE) ?: return
        val editor: SharedPreferences.Editor = sharedPref.edit()
        // Clears the connection flag when this screen is destroyed; apply writes it in the
        // background.
        editor.putBoolean(SESSION_CONNECTION_KEY, false)
        editor.apply()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestCode && resultCode == RESULT_OK) {
            val streamLink = data?.getStringExtra(EXTRA_STREAM_URL).toString()
            val name = data?.getStringExtra(EXTRA_VIDEO_NAME)
            val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE) ?: return
            // Saving here lets validateCredentials and onStart read the URL later, even after a
            // restart; the button shows the name at once.
            with(sharedPref.edit()) {
                putString(EXTRA_VIDEO_NAME, name)
                putString(EXTRA_STREAM_URL, streamLink)
                apply()
            }
            mChooseStream.text = name
        }
    }

    private fun signIn()  {
        try {
            // Any exception from saving or starting the next activity becomes one generic error
            // message.
            validateCredentials()
        } catch (ex: Exception) {
           onError("Error occurred while executing request")
        }
    }

    private fun validateCredentials() {
        val displayName = mDisplayName.text.toString()
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE) ?: return
        with(sharedPref.edit()) {
            // The name is saved before the stream check, so it is restored by onCreate next time
            // even if sign-in stops here.
            putString(DISPLAY_NAME_CODE, displayName)
            apply()
        }

        val streamLink = sharedPref.getString(EXTRA_STREAM_URL, "").toString()
        // The URL comes only from preferences; an empty string means no stream has been picked
        // yet.
        if (streamLink.isEmpty()) {
            showError(applicationContext, "Please, select a stream to watch!")
        } else {
            val openLiveStudioIntent = Intent(this, FirstLiveStudioActivity::class.java)
            openLiveStudioIntent.putExtra(DISPLAY_NAME_CODE, mDisplayName.text.toString())
            openLiveStudioIntent.putExtra(EXTRA_STREAM_URL, streamLink)
            // A new session passes the Int 0, while onStart puts a link's room under the same key.
            openLiveStudioIntent.putExtra(SESSION_STATE_KEY, 0)
            startActivity(openLiveStudioIntent)
        }
    }

    private fun onError(error: String) {
        showError(this, error)
    }
}
