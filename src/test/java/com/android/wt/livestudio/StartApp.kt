package com.android.wt.livestudio

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns

/**
 * The start command (see README): starts the stand-ins and the manifest's launcher activity under
 * Robolectric, with the App class, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity for this package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, Intent(launch)).setup().get()
        println("${app.javaClass.simpleName} started ${screen.simpleName}, which shows:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // Returning here also skips the children, so nothing inside an invisible or gone group is
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // The hint is shown in parentheses only when the field is empty, e.g. an empty field
            // with hint "Name" prints ": (Name)".
            val hint = if (view.text.isEmpty() && view.hint != null) "(${view.hint})" else ""
            val name = if (view.id == View.NO_ID) "" else " " + view.resources.getResourceEntryName(view.id)
            println("  ${view.javaClass.simpleName}$name: ${view.text}$hint")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
