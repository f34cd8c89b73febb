/*
 * Listens for system connectivity-change broadcasts and reports a coarse connection category to
 * one optional listener. register() must be called to subscribe with the stored context. onReceive
 * then reads the active network from ConnectivityManager and maps its type to a ConnectionType,
 * using the subtype as well for mobile networks. The result is passed on to the listener.
 */
package connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/**
 * context may be null, and register() then does nothing.
 */
class ConnectivityReceiver(val context: Context?) : BroadcastReceiver() {

    /**
     * There is a single listener slot, and when it is null the computed type is dropped.
     */
    var listener: ConnectionListener? = null

    fun register() {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        try {
            // Exceptions from registerReceiver are printed and swallowed, so the caller gets no
            // sign that registration failed.
            if (context != null) context.registerReceiver(this, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Uses the context delivered with the broadcast, not the one given to the constructor.
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo

        // With no active network, or one that is not connected, the listener gets CONNECTION_NONE.
        if (activeNetwork != null) {
            val isConnected = activeNetwork.isConnected
            val connectionType = activeNetwork.type
            val connectionSubType = activeNetwork.subtype
            // A network that is not connected maps to CONNECTION_NONE before its type is checked,
            // so a Wi-Fi network that is still connecting yields NONE, not WIFI.
            val type: ConnectionType = when {
                !isConnected -> ConnectionType.CONNECTION_NONE
                else -> when (connectionType) {
                    ConnectivityManager.TYPE_ETHERNET -> ConnectionType.CONNECTION_ETHERNET
                    ConnectivityManager.TYPE_WIFI -> ConnectionType.CONNECTION_WIFI
                    ConnectivityManager.TYPE_WIMAX -> ConnectionType.CONNECTION_4G
                    // Mobile networks are ranked by radio subtype. For example, NETWORK_TYPE_HSPAP
                    // gives CONNECTION_3G and LTE gives CONNECTION_4G, while unlisted subtypes
                    // fall to CONNECTION_UNKNOWN_CELLULAR.
                    ConnectivityManager.TYPE_MOBILE -> {
                        when (connectionSubType) {
                            TelephonyManager.NETWORK_TYPE_GPRS,
                            TelephonyManager.NETWORK_TYPE_EDGE,
                            TelephonyManager.NETWORK_TYPE_CDMA,
                            TelephonyManager.NETWORK_TYPE_1xRTT,
                            TelephonyManager.NETWORK_TYPE_IDEN,
                            TelephonyManager.NETWORK_TYPE_GSM -> ConnectionType.CONNECTION_2G

                            TelephonyManager.NETWORK_TYPE_EVDO_0,
                            TelephonyManager.NETWORK_TYPE_UMTS,
                            TelephonyManager.NETWORK_TYPE_EVDO_A,
                            TelephonyManager.NETWORK_TYPE_HSDPA,
                            TelephonyManager.NETWORK_TYPE_HSPA,
                            TelephonyManager.NETWORK_TYPE_HSUPA,
                            TelephonyManager.NETWORK_TYPE_EVDO_B,
                            TelephonyManager.NETWORK_TYPE_EHRPD,
                            TelephonyManager.NETWORK_TYPE_HSPAP,
                            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> ConnectionType.CONNECTION_3G

                            TelephonyManager.NETWORK_TYPE_LTE,
                            TelephonyManager.NETWORK_TYPE_IWLAN -> ConnectionType.CONNECTION_4G

                            TelephonyManager.NETWORK_TYPE_NR -> ConnectionType.CONNECTION_5G

                            else -> ConnectionType.CONNECTION_UNKNOWN_CELLULAR
                        }
                    }
                    // Bluetooth and VPN get their own categories, and any other type becomes
                    // CONNECTION_UNKNOWN.
                    ConnectivityManager.TYPE_BLUETOOTH -> ConnectionType.CONNECTION_BLUETOOTH
                    ConnectivityManager.TYPE_VPN -> ConnectionType.CONNECTION_VPN
                    else -> ConnectionType.CONNECTION_UNKNOWN
                }
            }
            // The listener is called on every broadcast, even when the type matches the last one,
            // because no earlier value is kept.
            listener?.onConnectionTypeChanged(type)
        } else listener?.onConnectionTypeChanged(ConnectionType.CONNECTION_NONE)
    }

}
