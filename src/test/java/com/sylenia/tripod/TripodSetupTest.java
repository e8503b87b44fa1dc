/*
 * Tests Tripod's key check and crash reporting under Robolectric against a VendorServer shared by
 * the whole class, reached through the tripod.api.url and tripod.leap.url system properties. A
 * refused key must leave no stored key and no installed crash handler. After a stored passed key,
 * an activity crash is sent once with its stack trace, key and package name. The process is killed
 * even when there is no network or the report address is unreachable.
 */
package com.sylenia.tripod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylenia.tripod.errorhandling.UnCaughtException;
import com.sylenia.tripod.utils.PrefManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class TripodSetupTest {

    private static final String KEY = "RUMMYVILLA-TRIPOD-KEY";
    // Started before the app, so TajApplication's own setup also reaches only the stand-in.
    private static VendorServer vendor;
    private Application app;
    private Thread.UncaughtExceptionHandler original;

    @BeforeClass
    public static void startVendor() throws Exception {
        vendor = new VendorServer();
        vendor.start();
        // Set before any test runs, so every setup in the class reads these addresses.
        System.setProperty("tripod.api.url", vendor.getUrl());
        System.setProperty("tripod.leap.url", vendor.getLeapUrl());
    }

    @AfterClass
    public static void stopVendor() {
        vendor.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Setup installs its own default handler, so the handler found here is put back in
        // tearDown to keep it out of later tests.
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Only crash reports are cleared; key checks accumulate for the whole class.
        vendor.crashReports.clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void appSetupWithRefusedKeyStoresAndRegistersNothing() throws Exception {
        // Waits until the refused check has been logged, then reads the earliest check the vendor
        // recorded.
        waitFor(() -> ShadowLog.getLogsForTag(Tripod.TAG).stream()
                .anyMatch(l -> l.msg.equals("Tripod Setup Failed...")));

        JsonObject sent = JsonParser.parseString(vendor.keyChecks.get(0)).getAsJsonObject();
        assertEquals(KEY, sent.get("key").getAsString());
        assertEquals(app.getPackageName(), sent.get("identifier").getAsString());
        assertFalse(PrefManager.getBool(app, "IS_BB_KEY_VALID", false));
        assertNull(PrefManager.getString(app, "APP_KEY", null));
        // A handler set after the refused setup must survive creating an activity, which shows
        // that nothing replaced it.
        Thread.UncaughtExceptionHandler before = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(before);
        Robolectric.buildActivity(Activity.class).create();
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashInCreatedActivityIsReported() throws Exception {
        crashAfterSetup();
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));

        assertEquals(1, vendor.crashReports.size());
        JsonObject report = JsonParser.parseString(vendor.crashReports.get(0)).getAsJsonObject();
        String trace = report.get("crashStackTrace").getAsString();
        // The trace must begin with the exception's toString. It is also passed as the failure
        // message, so a mismatch prints the whole trace.
        assertTrue(trace, trace.startsWith("java.lang.RuntimeException: boom"));
        assertEquals(KEY, report.get("appKey").getAsString());
        assertEquals(app.getPackageName(), report.get("packageName").getAsString());
    }

    @Test
    public void crashWithoutNetworkSendsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        crashAfterSetup();
        // There is no condition to wait for, so the main looper is run 20 times, 50 ms apart,
        // about one second in all, before the test checks that no report arrived.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(vendor.crashReports.isEmpty());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashReportThatFailsToSendStillEndsTheApp() throws Exception {
        // Port 1 on the loopback address makes the report send fail. The finally block restores
        // the vendor address for the tests that follow.
        System.setProperty("tripod.api.url", "http://127.0.0.1:1");
        try {
            crashAfterSetup();
            waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            System.setProperty("tripod.api.url", vendor.getUrl());
        }
        assertTrue(vendor.crashReports.isEmpty());
    }

    // What a passed key check stores; then the app's activity crashes.
    private void crashAfterSetup() {
        PrefManager.saveBool(app, "IS_BB_KEY_VALID", true);
        PrefManager.saveString(app, "APP_KEY", KEY);
        new Tripod(KEY).setup(app, true);
        Robolectric.buildActivity(Activity.class).create();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof UnCaughtException);
        // The crash is delivered by calling the installed handler directly, so the test thread
        // itself keeps running.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 200 rounds of queued main-looper tasks, sleeping 50 ms between them, about 10
        // s in all. The final check fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
