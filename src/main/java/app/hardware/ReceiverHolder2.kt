/*
 * Wraps one broadcast receiver in an object holding a read-only reference to it.
 */
package app.hardware

import android.content.BroadcastReceiver

class ReceiverHolder2(val receiver: BroadcastReceiver)
