/*
 * Robolectric test that feeds SensorWatcher proximity events and checks isNear and how many times
 * the callback runs.
 */
package app.hardware

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorWatcherTest {
    @Test
    fun proximityReadingsReportNearOrFar() {
        var reports = 0
        val watcher = SensorWatcher(RuntimeEnvironment.getApplication()) { reports++ }
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        // With a maximum range of 5, a reading of 0 must give near and a reading of 5, the
        // maximum, far; the two readings must give two callbacks.
        val states = listOf(0f, 5f).map {
            watcher.onSensorChanged(SensorEventBuilder.newBuilder(sensor, floatArrayOf(it)).build())
            watcher.isNear
        }
        assertEquals(listOf(true, false) to 2, states to reports)
    }
}
