/*
 * Runs UploadVideoService against the S3Server and VendorServer stubs, with APP_KEY set to
 * "key-1". setUp writes an 8-byte VID_1.mp4 and registers its size, duration and one frame with
 * ShadowMediaMetadataRetriever so that a thumbnail can be made. Tests follow the text of
 * notification 30000 from "Upload in progress" to "Upload Successful" or "Upload Failed", and
 * inspect the JSON report. The cases are a success with a thumbnail, a file without metadata
 * reported without a thumbnail, a storage failure sending no report and keeping the file, and no
 * network giving a toast and no notification.
 */
package com.sylenia.tripod.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylenia.tripod.utils.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.S3Server;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final VendorServer vendor = new VendorServer();
    private S3Server s3;
    private File video;

    @Before
    public void setUp() throws Exception {
        vendor.start();
        s3 = new S3Server();
        s3.start();
        System.setProperty("tripod.api.url", vendor.getUrl());
        System.setProperty("tripod.s3.endpoint", s3.getUrl());
        PrefManager.saveString(app, "APP_KEY", "key-1");
        video = new File(app.getExternalFilesDir(null), "VID_1.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String path = video.getAbsolutePath();
        // Fake metadata is keyed by absolute path, so only VID_1.mp4 has size, duration and a
        // frame; the second test relies on a file with none.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame sits at 500,000 microseconds, the middle of the 1,000 ms duration registered
        // above.
        ShadowMediaMetadataRetriever.addFrame(path, 500_000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        vendor.stop();
        s3.stop();
        System.clearProperty("tripod.api.url");
        System.clearProperty("tripod.s3.endpoint");
    }

    @Test
    public void uploadsVideoThumbnailAndDetails() throws Exception {
        upload();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 200 times at 50 ms until the notification shows success, idling the main
        // looper between checks.
        for (int i = 0; i < 200 && !"Upload Successful".equals(text(nm)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("Upload Successful", text(nm));
        JsonObject info = JsonParser.parseString(vendor.mediaReports.get(0)).getAsJsonObject();
        assertEquals("Lag", info.get("summary").getAsString());
        assertEquals("after meld", info.get("message").getAsString());
        String videoUrl = info.get("videoUrl").getAsString();
        // The video key must fall under key-1/LEAP/videos/; it is recovered by stripping the
        // endpoint and tripod-media/ from the URL, and its stored length of 8 matches the bytes
        // written in setUp.
        assertTrue(videoUrl.startsWith(s3.getUrl() + "tripod-media/key-1/LEAP/videos/"));
        assertEquals(8, s3.objects.get(videoUrl.substring(s3.getUrl().length() + "tripod-media/".length())).length);
        String thumbUrl = info.get("videoThumbnailUrl").getAsString();
        assertTrue(s3.objects.get(thumbUrl.substring(s3.getUrl().length() + "tripod-media/".length())).length > 0);
        assertFalse(video.exists());
        // Tripod/Images must exist, since list() returns null for a missing directory, and must be
        // empty, so no intermediate image file remains after the upload.
        assertEquals(0, new File(app.getExternalFilesDir(null), "Tripod/Images").list().length);
    }

    @Test
    public void videoWithoutThumbnailIsReportedWithoutOne() throws Exception {
        // VID_2.mp4 has no registered frame, so the upload still succeeds but the report has no
        // videoThumbnailUrl key at all.
        video = new File(app.getExternalFilesDir(null), "VID_2.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        upload();
        assertEquals("Upload Successful", awaitResult());
        JsonObject info = JsonParser.parseString(vendor.mediaReports.get(0)).getAsJsonObject();
        assertTrue(info.get("videoUrl").getAsString().startsWith(s3.getUrl()));
        assertFalse(info.has("videoThumbnailUrl"));
    }

    @Test
    public void failedVideoUploadSendsNoDetailsAndKeepsTheFile() throws Exception {
        // With the storage stub stopped before the upload, the video upload fails, so no report
        // may reach the vendor stub and the file must stay.
        s3.stop();
        upload();
        assertEquals("Upload Failed", awaitResult());
        assertTrue(vendor.mediaReports.isEmpty());
        assertTrue(video.exists());
    }

    /**
     * Polls while the text is exactly "Upload in progress", and stops at any other value,
     * including null when notification 30000 is absent; it returns the last text read.
     */
    private String awaitResult() throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && "Upload in progress".equals(text(nm)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return text(nm);
    }

    @Test
    public void noNetworkNoUpload() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the toast and the absence of notification 30000 are checked
        // right after startCommand with no polling, so this refusal must happen synchronously.
        shadowOf(cm).setActiveNetworkInfo(null);
        upload();
        assertEquals(app.getString(com.sylenia.tripod.R.string.tripod_message_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30000));
    }

    /**
     * Creates the service with the file path, summary and description and delivers one start
     * command; it does not wait for the upload.
     */
    private void upload() {
        Intent intent = new Intent(app, UploadVideoService.class).putExtra("filepath", video.getAbsolutePath())
                .putExtra("summary", "Lag").putExtra("description", "after meld");
        Robolectric.buildService(UploadVideoService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Returns null when notification 30000 does not exist, otherwise its EXTRA_TEXT as a string.
     */
    private static String text(NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(30000);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
