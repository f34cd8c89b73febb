// Stand-in for Firebase Analytics (not served here): it takes the app's calls and sends nothing.
package com.google.firebase.analytics.ktx

import com.google.firebase.ktx.Firebase

class FirebaseAnalytics {
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {}
}

val Firebase.analytics: FirebaseAnalytics by lazy { FirebaseAnalytics() }
