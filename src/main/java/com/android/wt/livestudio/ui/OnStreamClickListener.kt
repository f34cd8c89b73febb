/*
 * Callback that hands a tapped Stream item to its listener.
 */
package com.android.wt.livestudio.ui

import com.android.wt.livestudio.data.Stream

interface OnStreamClickListener {
    fun onStreamClick(stream: Stream)
}
