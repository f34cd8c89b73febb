/*
 * At process start, loads the native library wtlst, then initialises Firebase and turns on
 * analytics and crash report collection.
 */
package com.android.wt.livestudio

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        System.loadLibrary("wtlst")
        // Firebase is initialised here, before the two collection switches below use it.
        FirebaseApp.initializeApp(this)
        Firebase.analytics.setAnalyticsCollectionEnabled(true)
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
    }
}
