// Stand-in for Firebase (not served here): it only records that the app started it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {
    companion object {
        var instance: FirebaseApp? = null
            private set

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp(context).also { instance = it }
    }
}
