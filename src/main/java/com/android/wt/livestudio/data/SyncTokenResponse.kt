package com.android.wt.livestudio.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reply to /get-token.
 */
data class SyncTokenResponse(
    @Expose
    @SerializedName("token")
    val token: String
)
