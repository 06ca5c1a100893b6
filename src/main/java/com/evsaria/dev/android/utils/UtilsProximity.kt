/*
 * Listens to the default proximity sensor from construction until release and reports each reading
 * through the callback as near or far. The sensor manager comes from the app context, so that
 * context must be set before construction.
 */
package com.evsaria.dev.android.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.evsaria.dev.android.app.SupAndroid

/**
 * Reports the proximity sensor: true when something is near, false when far, until release.
 */
class UtilsProximity(private val onChanged: (Boolean) -> Unit) : SensorEventListener {

    private val sensorManager = SupAndroid.appContext!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    init {
        // On a device without a proximity sensor nothing is registered, so the callback never
        // runs.
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun release() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // A reading below the sensor's maximum range counts as near, and one at that range as far;
        // sensor is non-null here because the listener is only registered when it exists.
        onChanged(event.values[0] < sensor!!.maximumRange)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

}
