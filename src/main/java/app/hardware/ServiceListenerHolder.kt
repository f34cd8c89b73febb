/*
 * Wraps a Bluetooth profile service listener, exposed to Java as a plain public field.
 */
package app.hardware

import android.bluetooth.BluetoothProfile

class ServiceListenerHolder(@JvmField val serviceListener: BluetoothProfile.ServiceListener)
