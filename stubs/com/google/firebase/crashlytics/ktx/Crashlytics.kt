// Stand-in for Firebase Crashlytics (not served here): it takes the app's calls and sends nothing.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.ktx.Firebase

class FirebaseCrashlytics {
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}
}

val Firebase.crashlytics: FirebaseCrashlytics by lazy { FirebaseCrashlytics() }
