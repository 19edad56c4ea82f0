package hello.talksg.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor during a call and reports whether the phone is held to the ear.
 * Devices without a proximity sensor never report.
 */
public class PickupDetector implements SensorEventListener {

    /**
     * Closer than this many centimetres, or than the sensor's range if that is shorter, counts as
     * nearby. Sensors that only report near or far give 0 or their maximum range.
     */
    private static final float NEAR_DISTANCE_CM = 5f;

    public interface PickupDetectListener {
        void onPickupDetected(boolean isNearby);
    }

    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private PickupDetectListener listener;

    public PickupDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void register(PickupDetectListener listener) {
        this.listener = listener;
        if (proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegister() {
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this);
        }
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null || event.values == null || event.values.length == 0) {
            return;
        }
        float threshold = Math.min(NEAR_DISTANCE_CM, proximitySensor.getMaximumRange());
        listener.onPickupDetected(event.values[0] < threshold);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
