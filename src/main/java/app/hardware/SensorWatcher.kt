/*
 * Turns proximity sensor events into a near-or-far flag and runs a callback after each reading.
 * Both sensor callbacks first check that they run on the thread the checker is bound to, so events
 * should arrive on a single thread.
 */
package app.hardware

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import org.webrtc.ThreadUtils

class SensorWatcher(
    context: Context,
    private val onSensorStateListener: Runnable
) : SensorEventListener {
    /** Whether the last proximity reading was nearer than the sensor's maximum range. */
    var isNear = false
        private set

    /**
     * Built lazily, so it is created only when a sensor callback first touches it.
     */
    private val threadChecker by lazy {
        ThreadUtils.ThreadChecker()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        threadChecker.checkIsOnValidThread()
        val s: String = when (sensor.type) {
            Sensor.TYPE_PROXIMITY -> when (accuracy) {
                SensorManager.SENSOR_STATUS_UNRELIABLE -> "The values returned by this sensor cannot be trusted"
                else -> return
            }

            else -> "Sensor type is WRONG!"
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        threadChecker.checkIsOnValidThread()
        // Events from any other sensor type are ignored and leave isNear unchanged.
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            val distanceInCm = event.values[0]
            // The comparison is strict: with a maximum range of 5.0, a reading of 0.0 gives near,
            // but 5.0 gives far.
            isNear = distanceInCm < event.sensor.maximumRange
            // Runs on every proximity event, even when isNear did not change.
            onSensorStateListener.run()
        }
    }
}
