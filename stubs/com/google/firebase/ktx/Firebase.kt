// Stand-in for Firebase (not served here): the object that the analytics and crashlytics extensions hang on.
package com.google.firebase.ktx

object Firebase
