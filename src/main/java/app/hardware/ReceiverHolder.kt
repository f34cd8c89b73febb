/*
 * Holds a BroadcastReceiver and exposes it as the read-only receiver property.
 */
package app.hardware

import android.content.BroadcastReceiver

class ReceiverHolder(broadcastReceiver: BroadcastReceiver) {
    val receiver = broadcastReceiver
}
