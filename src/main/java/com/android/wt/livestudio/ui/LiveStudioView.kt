package com.android.wt.livestudio.ui

/**
 * View interface used as callback for the [LiveStudioPresenter] Activity calls
 */
interface LiveStudioView {
    /**
     * Called before onSyncTokenReceived.
     */
    fun onWTTokenReceived(wtToken: String)
    fun onSyncTokenReceived(syncToken: String)
    /**
     * Ends the token flow.
     */
    fun onError(error: String)
}
