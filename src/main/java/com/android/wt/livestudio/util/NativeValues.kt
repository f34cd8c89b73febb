package com.android.wt.livestudio.util

/**
 * Values kept in the native library wtlst, which App loads before anything else.
 */
val AU: String
    get() = roomOrigin()

val BU: String
    get() = roomService()

external fun sncshrsvan(): String

external fun getAT(): String

private external fun roomOrigin(): String

private external fun roomService(): String
