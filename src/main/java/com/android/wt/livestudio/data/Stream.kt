/*
 * Mutable holder pairing a stream's name with its video URL; both start as empty strings.
 */
package com.android.wt.livestudio.data

data class Stream(
    var name: String = "",
    var videoUrl: String = ""
)
