/*
 * Fetches two tokens in sequence and reports each outcome to a LiveStudioView. First it requests a
 * WT token for a stream and room. Only when that returns a non-empty token does it request a sync
 * token for the same room. Each outcome is posted to the main looper, so view methods always run
 * on the UI thread. The possible outcomes are a token, an empty token, an HTTP error, a call
 * failure or no connection.
 */
package com.android.wt.livestudio.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.wt.livestudio.data.SyncTokenRequest
import com.android.wt.livestudio.data.SyncTokenResponse
import com.android.wt.livestudio.data.WTTokenRequest
import com.android.wt.livestudio.data.WTTokenResponse
import com.android.wt.livestudio.rest.RestClient
import com.android.wt.livestudio.util.getAT
import com.android.wt.livestudio.util.isOnline
import java.util.concurrent.Executors
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveStudioPresenter(
    private val view: LiveStudioView,
    private val context: Context
) {
    /**
     * Exposes the view that receives every callback from this presenter.
     */
    fun getView() = view

    fun getSessionsCredentials(stream: String, roomName: String) {
        // The network check and request setup run on a new background thread for each call, which
        // ends once they are done.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            getWTToken(stream, roomName)
        }
        // Shutdown stops the executor from taking new tasks but does not cancel the one already
        // submitted.
        executor.shutdown()
    }

    private fun getWTToken(stream: String, roomName: String) {
        // Connectivity is checked once per call. When offline, only the error is posted and no
        // request is sent.
        if (isOnline(context)) {

            val wtTokenRequest = WTTokenRequest(stream, roomName)

            RestClient.getWTService().getWTToken(wtTokenRequest).enqueue(object : Callback<WTTokenResponse> {
                    override fun onResponse(call: Call<WTTokenResponse>, response: Response<WTTokenResponse>) {
                        // A null body or a non-2xx status takes the else branch, which reports the
                        // HTTP code. For example, a 401 gives "Response is not successful, error
                        // =401".
                        if (response.body() != null && response.isSuccessful) {
                            val body = response.body()
                            val token = body?.token

                            // A null or "" token counts as an empty response and stops the chain
                            // before the sync token is requested.
                            if (token.isNullOrEmpty())
                                Handler(Looper.getMainLooper()).post {
                                    view.onError("Response is empty!")
                                }
                            else {//OK
                                // The WT token is posted before getSyncToken starts. Because both
                                // results go through the same main looper, the view receives the
                                // WT token before any sync result.
                                Handler(Looper.getMainLooper()).post {
                                    view.onWTTokenReceived(token)
                                }
                                //Now that we got the WT token we request the sync token
                                getSyncToken(roomName)
                            }
                        } else
                            Handler(Looper.getMainLooper()).post {
                                view.onError("Response is not successful, error =" + response.code())
                            }
                    }

                    // The message may be null, in which case toString() passes the text "null" to
                    // the view.
                    override fun onFailure(call: Call<WTTokenResponse>, t: Throwable) {
                        Handler(Looper.getMainLooper()).post {
                            view.onError(t.message.toString())
                        }
                    }
                })
        } else {
            Handler(Looper.getMainLooper()).post {
                view.onError("Missing network connection!")
            }
        }
    }

    /**
     * Runs from inside the WT token callback and checks connectivity again before the second
     * request.
     */
    private fun getSyncToken(roomName: String) {
        if (isOnline(context)) {
            // The request body is built from getAT() rather than from the WT token just received,
            // and the room name is passed as a separate argument.
            val syncRequest = SyncTokenRequest(getAT())
            RestClient.getSyncService().getSyncToken(roomName, syncRequest)
                .enqueue(object : Callback<SyncTokenResponse> {

                    override fun onResponse(
                        call: Call<SyncTokenResponse>, response: Response<SyncTokenResponse>
                    ) {
                        // Applies the same body, status and empty-token checks as the WT token
                        // step, with the same error texts.
                        if (response.body() != null && response.isSuccessful) {
                            val syncToken = response.body()?.token
                            if (syncToken.isNullOrEmpty())
                                Handler(Looper.getMainLooper()).post {
                                    view.onError("Response is empty!")
                                }
                            else
                                Handler(Looper.getMainLooper()).post {
                                    view.onSyncTokenReceived(syncToken)
                                }
                        } else
                            Handler(Looper.getMainLooper()).post {
                                view.onError("Response is not successful, error =" + response.code())
                            }
                    }

                    // Covers failures where no HTTP response was received.
                    override fun onFailure(call: Call<SyncTokenResponse>, t: Throwable) {
                        Handler(Looper.getMainLooper()).post {
                            view.onError(t.message.toString())
                        }
                    }
                })
        } else {
            Handler(Looper.getMainLooper()).post {
                view.onError("Missing network connection!")
            }
        }
    }

}
