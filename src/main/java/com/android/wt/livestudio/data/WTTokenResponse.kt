/*
 * Reply to the room-creation call, read by Gson from the keys toStart, token, roomLink and stream;
 * toStart is an integer and the rest are strings.
 */
package com.android.wt.livestudio.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class WTTokenResponse(
    @Expose
    @SerializedName("toStart")
    val toStart: Int,
    @Expose
    @SerializedName("token")
    val token: String,
    @Expose
    @SerializedName("roomLink")
    val roomLink: String,
    @Expose
    @SerializedName("stream")
    val stream: String
)
