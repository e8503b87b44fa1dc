/*
 * Tests Tripod's three-finger swipes and its live engineering download under Robolectric, with
 * IS_BB_KEY_VALID stored as true before every test. gestures() runs setup with
 * HAS_LIVE_ENGINEERING_INSTALLED true and returns the touch listener on an activity's decor view.
 * swipe feeds that listener synthetic MotionEvents, and started() reads the BACK_BONE_ACTION of
 * the TripodSensor activity that follows. The download tests serve an archive over HTTP at
 * tripod.leap.url, then poll notification 10000 until its text is no longer "Inprogress".
 */
package com.sylenia.tripod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.utils.BackBoneMediaUtils;
import com.sylenia.tripod.utils.PrefManager;

import in.championswimmer.sfg.lib.SimpleFingerGestures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class TripodTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer vendor;
    private HttpServer leap;

    @Before
    public void setUp() {
        PrefManager.saveBool(app, "IS_BB_KEY_VALID", true);
    }

    @After
    public void tearDown() {
        // The property is cleared so one test's archive address does not carry into the next, and
        // any server a test started is stopped.
        System.clearProperty("tripod.leap.url");
        if (vendor != null) vendor.stop();
        if (leap != null) leap.stop(0);
    }

    @Test
    public void threeFingerSwipesStartTheirActions() {
        wifi(true);
        View.OnTouchListener gestures = gestures();
        assertTrue(gestures instanceof SimpleFingerGestures);
        // A dy of -400 moves all three fingers up and 400 moves them down; a dx of 400 moves them
        // right and -400 moves them left.
        swipe(gestures, 0, -400);
        assertEquals(1005, started());
        swipe(gestures, 0, 400);
        assertEquals(1006, started());
        swipe(gestures, 400, 0);
        assertEquals(1008, started());
        // The left swipe starts an action only while IS_SCREEN_RECORDING is true; otherwise it
        // shows the toast checked in refusedSwipesShowTheirToast.
        PrefManager.saveBool(app, "IS_SCREEN_RECORDING", true);
        swipe(gestures, -400, 0);
        assertEquals(1009, started());
    }

    @Test
    public void refusedSwipesShowTheirToast() {
        // Each refused swipe must show its own toast, and the null check at the end shows that
        // none of them started an activity.
        wifi(false);
        View.OnTouchListener gestures = gestures();
        swipe(gestures, 0, -400);
        assertToast(R.string.info_connect_to_wifi);
        swipe(gestures, -400, 0);
        assertToast(R.string.info_screen_recording_not_started);
        wifi(true);
        PrefManager.saveBool(app, "IS_SCREEN_RECORDING", true);
        swipe(gestures, 0, -400);
        assertToast(R.string.info_screen_recording_inprogress);
        swipe(gestures, 400, 0);
        assertToast(R.string.info_screen_recording_progress);
        PrefManager.saveBool(app, "IS_SCREEN_RECORDING", false);
        // With recording off and this flag on, the right swipe shows the live engineering toast
        // instead.
        PrefManager.saveBool(app, "IS_LIVE_ENGINEETRING_STARTED", true);
        swipe(gestures, 400, 0);
        assertToast(R.string.info_live_engineering_progress);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setupDownloadsAndUnzipsLiveEngineeringPages() throws Exception {
        vendor = new VendorServer();
        vendor.start();
        System.setProperty("tripod.leap.url", vendor.getLeapUrl());
        assertEquals("Successful", download());
        assertTrue(new File(app.getExternalFilesDir(null), "template1/index.html").isFile());
        assertTrue(PrefManager.getBool(app, "HAS_LIVE_ENGINEERING_INSTALLED", false));
    }

    @Test
    public void archiveEntryClimbingOutIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds an in-memory zip whose single entry names a path one level above the folder it is
        // unpacked into.
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("../evil.txt"));
        zip.write("evil".getBytes());
        zip.close();
        byte[] archive = bytes.toByteArray();
        // Port 0 lets the JDK server pick a free port, which is read back to build the URL.
        leap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        leap.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive);
            exchange.close();
        });
        leap.start();
        System.setProperty("tripod.leap.url", "http://127.0.0.1:" + leap.getAddress().getPort() + "/leap.zip");
        assertEquals("Failed", download());
        // The file createLiveEngineeringFolder returns must hold exactly as many bytes as were
        // served.
        assertEquals(archive.length, BackBoneMediaUtils.createLiveEngineeringFolder(app).length());
        // The entry would resolve to the parent of the external files folder, and nothing may be
        // written there.
        assertFalse(new File(app.getExternalFilesDir(null).getParentFile(), "evil.txt").exists());
        assertFalse(PrefManager.getBool(app, "HAS_LIVE_ENGINEERING_INSTALLED", false));
    }

    private String download() throws InterruptedException {
        new Tripod("key").setup(app, true);
        // Polls up to 200 times, 50 ms apart, while the notification still reads Inprogress,
        // running queued main-looper tasks each time.
        for (int i = 0; i < 200 && "Inprogress".equals(notificationText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return notificationText();
    }

    private String notificationText() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000);
        // A missing text comes back as the string "null", which also ends the polling.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private View.OnTouchListener gestures() {
        PrefManager.saveBool(app, "HAS_LIVE_ENGINEERING_INSTALLED", true);
        new Tripod("key").setup(app, true);
        // setup() creates, starts and resumes the activity, and the touch listener then found on
        // its decor view is returned.
        View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        return shadowOf(decor).getOnTouchListener();
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private int started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TripodSensor.class.getName(), intent.getComponent().getClassName());
        // A missing extra reads as 0, so a wrong intent fails the comparison instead of throwing.
        return intent.getIntExtra("BACK_BONE_ACTION", 0);
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Three fingers go down one after another, move by (dx, dy) together and lift. */
    private void swipe(View.OnTouchListener gestures, float dx, float dy) {
        gestures.onTouch(null, event(MotionEvent.ACTION_DOWN, 1, 0, 0));
        // The pointer index goes in the action's high bits. ACTION_POINTER_DOWN is 5 and the shift
        // is 8, so the second finger's action is 5 | 256 = 261 and the third finger's is 5 | 512 =
        // 517.
        gestures.onTouch(null, event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 0, 0));
        gestures.onTouch(null, event(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3, 0, 0));
        // The move and up events carry all three pointers already shifted by (dx, dy), with no
        // steps in between.
        gestures.onTouch(null, event(MotionEvent.ACTION_MOVE, 3, dx, dy));
        gestures.onTouch(null, event(MotionEvent.ACTION_UP, 3, dx, dy));
    }

    private static MotionEvent event(int action, int fingers, float dx, float dy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        // Pointer i has id i and sits at x = 300 + 100i + dx, y = 800 + dy; for example, with i =
        // 2 and dx = 400, x = 900.
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 300 + 100 * i + dx;
            coords[i].y = 800 + dy;
        }
        // Every event has down time 0 and event time 100 ms, precision 1 on both axes, and 0 in
        // the remaining fields.
        return MotionEvent.obtain(0, 100, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
