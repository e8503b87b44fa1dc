/*
 * Tests the screen-recording flow of TripodSensor. Action 1008 asks for screen-capture consent,
 * and the ScreenCaptureConsent stub supplies the result data. An accepted recording writes one
 * VID_*.mp4 under Tripod/Videos and sets the IS_SCREEN_RECORDING preference. Stopping, either
 * through the recording notification's action intent or through action 1009, brings back
 * TripodSensor with a Video Details dialog. That dialog either starts UploadVideoService with the
 * entered details or deletes the file. Further tests cover a declined consent restoring
 * show_touches and TripodScreenRecorder recording twice in a row. tearDown resets the recorder
 * singletons so that each test builds fresh ones.
 */
package com.sylenia.tripod.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.sylenia.tripod.R;
import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.recorder.BackboneScreenRecorder;
import com.sylenia.tripod.recorder.TripodScreenRecorder;
import com.sylenia.tripod.services.UploadVideoService;
import com.sylenia.tripod.utils.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import stubs.ScreenCaptureConsent;

@RunWith(RobolectricTestRunner.class)
public class BackboneVideoRecordFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // Target SDK 33: a projection needs no callback before it captures.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
    }

    @After
    public void tearDown() {
        // Undoes the compatibility override from setUp and clears BackboneScreenRecorder's static
        // instance, so the next test does not reuse the recorder created here.
        Compatibility.clearOverrides();
        ReflectionHelpers.setStaticField(BackboneScreenRecorder.class, "instance", null);
    }

    @Test
    public void stopAsksDetailsRefusesEmptySummaryThenStartsUpload() throws Exception {
        ScreenCaptureConsent consent = new ScreenCaptureConsent();
        File video = record(consent);
        // Notification id 30000 is the recording notification; its first action's PendingIntent
        // must target TripodSensor, and its saved intent is replayed below to stop recording the
        // way a user tap would.
        Notification recording = shadowOf(nm).getNotification(30000);
        assertEquals("Screen Recording in Progress", recording.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stop recording", recording.actions[0].title.toString());
        Intent stop = shadowOf(recording.actions[0].actionIntent).getSavedIntent();
        assertEquals(TripodSensor.class.getName(), stop.getComponent().getClassName());

        // Stopping must stop the projection given by the consent stub, cancel notification 30000
        // and clear IS_SCREEN_RECORDING before the details dialog appears; the preference is read
        // with a default of true, so only an explicit false passes.
        AlertDialog dialog = stop(stop);
        assertTrue(consent.stopped);
        assertNull(shadowOf(nm).getNotification(30000));
        assertFalse(PrefManager.getBool(app, "IS_SCREEN_RECORDING", true));
        assertEquals("Video Details", shadowOf(dialog).getTitle().toString());
        // A positive click with an empty summary must show the toast and start no service; idling
        // the main looper lets the posted toast and dialog work run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter summary", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // The empty-summary path replaces the dialog with a new one rather than keeping the old
        // one open, so the fields are filled in on the latest dialog.
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        ((EditText) again.findViewById(R.id.backbone_picture_details_summary)).setText("Lag on table");
        ((EditText) again.findViewById(R.id.backbone_picture_details_description)).setText("after meld");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The upload intent must carry the typed summary and description plus the absolute path of
        // the file that record returned.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadVideoService.class.getName(), upload.getComponent().getClassName());
        assertEquals("Lag on table", upload.getStringExtra("summary"));
        assertEquals("after meld", upload.getStringExtra("description"));
        assertEquals(video.getAbsolutePath(), upload.getStringExtra("filepath"));
    }

    @Test
    public void cancelDeletesTheVideo() throws Exception {
        File video = record(new ScreenCaptureConsent());
        // Action 1009 reaches the same stop dialog from a hand-built intent instead of the
        // notification action; the negative button must delete the video and start nothing.
        AlertDialog dialog = stop(new Intent(app, TripodSensor.class).putExtra("BACK_BONE_ACTION", 1009));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void declinedConsentTurnsShowTouchesOffAgain() {
        // With both permissions granted, the activity goes straight to the consent request, and
        // show_touches is already 1 while consent is pending.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
        Activity activity = Robolectric.buildActivity(TripodSensor.class,
                new Intent(app, TripodSensor.class).putExtra("BACK_BONE_ACTION", 1008)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
        Intent consentIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with no data must show the denial toast, set show_touches back to 0 and
        // finish the activity.
        shadowOf(activity).receiveResult(consentIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Screen Recording permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tripodRecorderRecordsAgainAfterAStop() throws Exception {
        MediaProjectionManager projections = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // TripodScreenRecorder is a singleton built from the display metrics; each loop pass uses
        // a fresh consent and projection, and each stop must stop that pass's projection, so the
        // second start proves a stopped recorder can start again. The finally block clears the
        // singleton whether or not the loop fails.
        TripodScreenRecorder recorder = TripodScreenRecorder.getInstance(app.getResources().getDisplayMetrics(), app);
        try {
            for (int i = 0; i < 2; i++) {
                ScreenCaptureConsent consent = new ScreenCaptureConsent();
                recorder.startRecording(projections.getMediaProjection(Activity.RESULT_OK, consent.resultData()));
                recorder.stopRecording();
                assertTrue(consent.stopped);
            }
        } finally {
            ReflectionHelpers.setStaticField(TripodScreenRecorder.class, "instance", null);
        }
    }

    /**
     * Grants permissions, launches action 1008 and answers the consent request with RESULT_OK and
     * the stub's data, then idles so recording starts; it requires exactly one file named
     * VID_*.mp4 in Tripod/Videos and returns it for the later upload and delete checks.
     */
    private File record(ScreenCaptureConsent consent) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
        Activity activity = Robolectric.buildActivity(TripodSensor.class,
                new Intent(app, TripodSensor.class).putExtra("BACK_BONE_ACTION", 1008)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent consentIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consentIntent, Activity.RESULT_OK, consent.resultData());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(consent.started);
        assertTrue(PrefManager.getBool(app, "IS_SCREEN_RECORDING", false));
        File[] videos = new File(app.getExternalFilesDir(null), "Tripod/Videos").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("VID_.*\\.mp4"));
        return videos[0];
    }

    /**
     * Builds TripodSensor with the given stop intent, idles the main looper so the dialog is
     * shown, and returns the most recent alert dialog.
     */
    private AlertDialog stop(Intent stop) {
        Robolectric.buildActivity(TripodSensor.class, stop).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
