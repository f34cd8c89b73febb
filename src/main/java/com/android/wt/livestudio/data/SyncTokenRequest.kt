package com.android.wt.livestudio.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * JSON body for POST /get-token: the app's access key.
 */
data class SyncTokenRequest(
    @Expose
    @SerializedName("accessKey")
    val accessKey: String
)
