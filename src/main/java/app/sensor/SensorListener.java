/*
 * Receives sensor events without acting on them; the two public fields are not set or read by this
 * class.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorListener implements SensorEventListener {

    public SensorManager sensorManager;
    public Sensor sensor;

    // No-op: readings are not handled here.
    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * Accuracy changes are ignored as well.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
