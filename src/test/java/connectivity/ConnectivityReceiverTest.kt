/*
 * Sends ConnectivityReceiver a connectivity broadcast after setting the active network on the
 * shadow ConnectivityManager, and records every connection type it reports to its listener. typeOf
 * sets one network, clears the record and sends one broadcast, so each mapping is read on its own.
 * The table then pairs each network type and mobile subtype with the ConnectionType expected for
 * it.
 */
package connectivity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ConnectivityReceiverTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Filled by the listener below, in call order.
     */
    private val reported = mutableListOf<ConnectionType>()
    private val receiver = ConnectivityReceiver(context).apply {
        listener = object : ConnectionListener {
            override fun onConnectionTypeChanged(type: ConnectionType) { reported.add(type) }
        }
    }

    /**
     * Returns the one reported type, or null when the receiver reported none or more than one,
     * which then fails against any expected type.
     */
    private fun typeOf(type: Int, subType: Int = 0, connected: Boolean = true): ConnectionType? {
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The arguments are detailed state, type, subtype, availability and state; availability is
        // always true here, so only connected decides between the two states.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, subType, true, state))
        reported.clear()
        // onReceive is called directly, so the receiver needs no registration.
        receiver.onReceive(context, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        return reported.singleOrNull()
    }

    @Test
    fun networkTypeAndSubtypeGiveTheConnectionType() {
        // Each pair is computed in order while the list is built, because typeOf changes the
        // shadow each time; the forEach only compares. A disconnected Wi-Fi network counts as
        // none, WiMAX as 4G, and MOBILE_DUN as unknown rather than as a cellular type.
        val cases = listOf(
            typeOf(ConnectivityManager.TYPE_WIFI, connected = false) to ConnectionType.CONNECTION_NONE,
            typeOf(ConnectivityManager.TYPE_WIFI) to ConnectionType.CONNECTION_WIFI,
            typeOf(ConnectivityManager.TYPE_ETHERNET) to ConnectionType.CONNECTION_ETHERNET,
            typeOf(ConnectivityManager.TYPE_WIMAX) to ConnectionType.CONNECTION_4G,
            typeOf(ConnectivityManager.TYPE_BLUETOOTH) to ConnectionType.CONNECTION_BLUETOOTH,
            typeOf(ConnectivityManager.TYPE_VPN) to ConnectionType.CONNECTION_VPN,
            typeOf(ConnectivityManager.TYPE_MOBILE_DUN) to ConnectionType.CONNECTION_UNKNOWN,
            typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE) to ConnectionType.CONNECTION_2G,
            typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP) to ConnectionType.CONNECTION_3G,
            typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_IWLAN) to ConnectionType.CONNECTION_4G,
            typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR) to ConnectionType.CONNECTION_5G,
            typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN) to ConnectionType.CONNECTION_UNKNOWN_CELLULAR
        )
        cases.forEach { (actual, type) -> assertEquals(type, actual) }
    }

    @Test
    fun noActiveNetworkReportsNone() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network still produces exactly one report, CONNECTION_NONE.
        shadowOf(manager).setActiveNetworkInfo(null)
        receiver.onReceive(context, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(listOf(ConnectionType.CONNECTION_NONE), reported)
    }
}
