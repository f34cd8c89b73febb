package com.android.wt.livestudio.ui

import androidx.appcompat.widget.AppCompatTextView
import com.android.wt.livestudio.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun startShowsVersion() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("1.7.9", activity.findViewById<AppCompatTextView>(R.id.app_version).text.toString())
    }
}
