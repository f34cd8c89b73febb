/*
 * Retrofit contract for two POST calls; each returns an unexecuted Call that the caller must
 * execute or enqueue.
 */
package com.android.wt.livestudio.rest

import com.android.wt.livestudio.data.SyncTokenRequest
import com.android.wt.livestudio.data.SyncTokenResponse
import com.android.wt.livestudio.data.WTTokenRequest
import com.android.wt.livestudio.data.WTTokenResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL.
     */
    @POST("/room/create")
    fun getWTToken(@Body requestWT: WTTokenRequest): Call<WTTokenResponse>

    @POST("/get-token")
    fun getSyncToken(@Query("room_name") roomName: String, @Body requestSync: SyncTokenRequest): Call<SyncTokenResponse>

}
