/*
 * Helpers for the UI: a network check and long or short toasts.
 */
package com.android.wt.livestudio.util

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast

/**
 * True only when an active network exists and reports connected; with no active network the
 * comparison with true gives false.
 */
fun isOnline(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

fun showError(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
