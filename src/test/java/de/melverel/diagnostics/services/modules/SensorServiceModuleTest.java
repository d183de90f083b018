/*
 * Verifies the path from one accelerometer reading to one diag_device_movement broadcast carrying
 * a SensorServiceModule.DeviceMovement. The test adds a shadow accelerometer and registers its own
 * receiver before GodService is created, so the module finds the sensor when it starts and no
 * broadcast is missed. It then pushes a single event through ShadowSensorManager and idles the
 * main looper so the broadcast is delivered. tearDown hands the application to GodServiceReset.
 */
package de.melverel.diagnostics.services.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.GodServiceReset;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        GodServiceReset.reset(app);
    }

    @Test
    public void accelerometerReadingsBecomeDeviceMovementBroadcasts() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // This must happen before the service is created, or the module would find no
        // accelerometer.
        shadow.addSensor(accelerometer);
        final List<SensorServiceModule.DeviceMovement> moves = new ArrayList<>();
        BroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The movement travels as a Serializable extra and is cast back to read its
                // fields.
                moves.add((SensorServiceModule.DeviceMovement) intent.getSerializableExtra("diag_device_movement_extra"));
            }
        }, new IntentFilter("diag_device_movement"));

        Robolectric.buildService(GodService.class).create();
        // Idling lets start-up finish, so the listener is registered before the event is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Distinct x and z values let the asserts show which axis lands in which field.
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f, 0f, 9.8f}).build();
        shadow.sendSensorEventToListeners(event);
        shadowOf(Looper.getMainLooper()).idle();

        // There must be exactly one broadcast for one event, and a delta of 0 requires the values
        // to pass through unchanged.
        assertEquals(1, moves.size());
        assertEquals(0.5f, moves.get(0).x, 0f);
        assertEquals(9.8f, moves.get(0).z, 0f);
    }
}
