/*
 * Checks that action 1004 on TripodSensor starts a web server on the fixed port 9999 that serves
 * template1/index.html from the external files directory. The test also checks that the screen
 * shows the server's address, and that pressing the stop button shuts the server down so that a
 * new connection is refused.
 */
package com.sylenia.tripod.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.sylenia.tripod.R;
import com.sylenia.tripod.activity.TripodSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDataFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TripodSensor> sensor;

    /**
     * Walks the activity through pause, stop and destroy so its teardown runs even when the test
     * fails before the stop button is pressed.
     */
    @After
    public void tearDown() {
        if (sensor != null) sensor.pause().stop().destroy();
    }

    @Test
    public void servesTemplatePageOn9999UntilStopPressed() throws Exception {
        File index = new File(app.getExternalFilesDir(null), "template1/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<h1>App data</h1>".getBytes());
        sensor = Robolectric.buildActivity(TripodSensor.class,
                new Intent(app, TripodSensor.class).putExtra("BACK_BONE_ACTION", 1004)).setup();

        assertEquals("<h1>App data</h1>", get());
        TextView address = sensor.get().findViewById(R.id.backbone_nono_serverip);
        assertEquals("http://0.0.0.0:9999", address.getText().toString());
        sensor.get().findViewById(R.id.backbone_stop_nano).performClick();
        // After the stop click, a refused connection is the passing outcome; any answer at all
        // fails the test.
        try {
            get();
            fail("server still answers");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Connects to loopback on the same fixed port the screen reports, and returns the whole body
     * decoded as UTF-8.
     */
    private static String get() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:9999/").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
