/*
 * Body of the room-creation call, written by Gson under the keys stream and roomName.
 */
package com.android.wt.livestudio.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class WTTokenRequest(
    @Expose
    @SerializedName("stream")
    val stream: String,
    @Expose
    @SerializedName("roomName")
    val roomName: String
)
