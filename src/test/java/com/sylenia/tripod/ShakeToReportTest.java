/*
 * Checks under Robolectric what a burst of strong accelerometer readings does after Tripod setup,
 * with IS_BB_KEY_VALID and HAS_LIVE_ENGINEERING_INSTALLED stored as true. The readings must start
 * TripodSensor with BACK_BONE_ACTION 1000 and an IMAGE_PATH extra naming a PNG file.
 */
package com.sylenia.tripod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.utils.PrefManager;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShakeToReportTest {

    @Test
    public void shakeSavesScreenAndOpensTripodSensor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefManager.saveBool(app, "IS_BB_KEY_VALID", true);
        PrefManager.saveBool(app, "HAS_LIVE_ENGINEERING_INSTALLED", true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer is registered before setup, so the sensor manager reports one from
        // setup onward.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        new Tripod("key").setup(app, true);
        Robolectric.buildActivity(Activity.class).setup();
        // Drops the activities started so far, so the next started activity is the one the
        // readings cause.
        shadowOf(app).clearNextStartedActivities();

        // Sends eight readings of 20 on each axis, stamped 50,000,000 ns apart, so together they
        // span 0 to 350 ms.
        for (int i = 0; i < 8; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{20, 20, 20})
                    .setTimestamp(i * 50_000_000L).build());
        }

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TripodSensor.class.getName(), started.getComponent().getClassName());
        assertEquals(1000, started.getIntExtra("BACK_BONE_ACTION", 0));
        // Reads the image's first four bytes, which must be the start of the PNG signature.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(started.getStringExtra("IMAGE_PATH"))) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }
}
