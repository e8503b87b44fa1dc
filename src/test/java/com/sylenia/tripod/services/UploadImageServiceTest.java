/*
 * Runs UploadImageService against two local stubs: S3Server stores uploaded objects, and
 * VendorServer records the JSON media reports. System properties point the service at both stubs,
 * and the APP_KEY preference "appkey1" becomes the first segment of the object key. On success,
 * the test checks the stored key and bytes, the report's imageUrl, summary and message, the
 * completion notification and the deletion of the file. When the report endpoint is unreachable,
 * the image must still be stored, the error must appear as both a toast and a notification, and
 * the file must be kept.
 */
package com.sylenia.tripod.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylenia.tripod.R;
import com.sylenia.tripod.utils.BackBoneMediaUtils;
import com.sylenia.tripod.utils.PrefManager;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.S3Server;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class UploadImageServiceTest {

    private final VendorServer vendor = new VendorServer();
    private S3Server s3;
    private Application app;
    private File image;
    /**
     * The payload is only compared byte for byte with what the storage stub receives.
     */
    private final byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void setUp() throws Exception {
        s3 = new S3Server();
        s3.start();
        vendor.start();
        // The properties are set before any service is built so it uses the stub URLs, and
        // tearDown clears them so they do not leak into other tests; the third property keeps the
        // AWS SDK for Java v1 from printing its deprecation notice.
        System.setProperty("tripod.api.url", vendor.getUrl());
        System.setProperty("tripod.s3.endpoint", s3.getUrl());
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        app = RuntimeEnvironment.getApplication();
        PrefManager.saveString(app, "APP_KEY", "appkey1");
        image = BackBoneMediaUtils.createImageFile(app);
        Files.write(image.toPath(), bytes);
    }

    @After
    public void tearDown() {
        vendor.stop();
        s3.stop();
        System.clearProperty("tripod.api.url");
        System.clearProperty("tripod.s3.endpoint");
    }

    /**
     * Creates the service with the image path, summary and description and delivers one start
     * command, then polls up to 200 times at 50 ms, idling the main looper, until done holds; it
     * does not fail on timeout, so the caller's assertions report it.
     */
    private void upload(BooleanSupplier done) throws Exception {
        Intent intent = new Intent(app, UploadImageService.class).putExtra("imagePath", image.getPath())
                .putExtra("summary", "Pen broken").putExtra("description", "Steps");
        Robolectric.buildService(UploadImageService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Reads EXTRA_TEXT of notification 20000; String.valueOf turns a missing text into the string
     * "null" instead of throwing.
     */
    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return String.valueOf(shadowOf(manager).getNotification(20000).extras.get(NotificationCompat.EXTRA_TEXT));
    }

    @Test
    public void uploadsImageThenReportsItAndDeletesFile() throws Exception {
        // Deletion of the local file is taken as the signal that the whole upload and report have
        // finished.
        upload(() -> !image.exists());

        // Takes the first stored key, and checks that it sits under appkey1/LEAP/photos/ with a
        // .png suffix and holds the exact bytes written in setUp.
        String key = s3.objects.keySet().iterator().next();
        assertTrue(key, key.matches("appkey1/LEAP/photos/.+\\.png"));
        assertArrayEquals(bytes, s3.objects.get(key));
        JsonObject report = JsonParser.parseString(vendor.mediaReports.get(0)).getAsJsonObject();
        // The reported imageUrl is the storage endpoint followed by tripod-media/ and the object
        // key.
        assertEquals(s3.getUrl() + "tripod-media/" + key, report.get("imageUrl").getAsString());
        assertEquals("Pen broken", report.get("summary").getAsString());
        assertEquals("Steps", report.get("message").getAsString());
        assertEquals(app.getString(R.string.tripod_message_submit_complete), notificationText());
        assertFalse(image.exists());
    }

    @Test
    public void failedReportKeepsFileAndSaysSo() throws Exception {
        // Overrides setUp's API URL with loopback port 1 so the report call cannot connect, while
        // storage stays reachable; the wait ends when the error toast appears.
        System.setProperty("tripod.api.url", "http://127.0.0.1:1");
        String error = app.getString(R.string.tripod_error_submitting_picture);
        upload(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, s3.objects.size());
        assertEquals(error, notificationText());
        assertTrue(image.exists());
    }
}
