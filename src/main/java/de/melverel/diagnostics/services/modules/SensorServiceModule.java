/*
 * A service module that starts streaming accelerometer readings when the first ping arrives.
 * processAction looks up the default accelerometer and registers one listener at the normal rate.
 * The listener wraps each reading in a serializable DeviceMovement and sends it as a local
 * "diag_device_movement" broadcast, an action that BroadcastManager's master filter lists. The
 * registered flag stops later pings from registering the listener again.
 */
package de.melverel.diagnostics.services.modules;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.services.ServiceModule;

import java.io.Serializable;

/**
 * Sends the device's movement (accelerometer readings) as "diag_device_movement" broadcasts. The
 * sensor listener is registered on the first ping.
 */
public class SensorServiceModule extends ServiceModule {

    /**
     * One accelerometer reading in m/s^2, carried in the "diag_device_movement_extra" extra.
     */
    public static class DeviceMovement implements Serializable {
        public final float x;
        public final float y;
        public final float z;

        public DeviceMovement(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Set only from the result of registerListener, so a failed registration, or a device without
     * an accelerometer, leads to another attempt on the next ping.
     */
    private boolean registered = false;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Sent asynchronously, so receivers get each reading on the main thread.
            Intent intent = new Intent("diag_device_movement");
            // For TYPE_ACCELEROMETER, values[0..2] are the x, y and z acceleration; this listener
            // is registered for no other sensor.
            intent.putExtra("diag_device_movement_extra", new DeviceMovement(event.values[0], event.values[1], event.values[2]));
            BroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // Accuracy changes are ignored, so readings are passed on whatever their accuracy.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public SensorServiceModule(final Context aContext) {
        super(aContext);
    }

    @Override
    public void processAction(String aAction, Bundle extras) {
        if ("de.melverel.diagnostics.ACTION_PING".equals(aAction) && !registered) {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                registered = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }
}
