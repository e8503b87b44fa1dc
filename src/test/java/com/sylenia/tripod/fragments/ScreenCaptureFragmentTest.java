/*
 * Tests the image-markup screen that action 1000 opens with IMAGE_PATH. Before each test, a
 * 200x200 white PNG is written to a new file from BackBoneMediaUtils, and the activity is set up
 * with the main looper advanced by two seconds. Tests send touch strokes into the drawing view,
 * the first child of backbone_attribute_add_image_holder, and render that view to read the pixel
 * at (50,50), which tells whether a mark is there and its colour. They cover clearing, surviving
 * pause and resume, choosing a pen colour from the popup, and the send dialog that starts
 * UploadImageService. Native graphics mode makes drawing on a Canvas produce real pixels for these
 * checks.
 */
package com.sylenia.tripod.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.sylenia.tripod.R;
import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.services.UploadImageService;
import com.sylenia.tripod.utils.BackBoneMediaUtils;
import com.sylenia.tripod.views.ColorPickerSwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureFragmentTest {

    private Application app;
    private File image;
    private Activity activity;
    private ActivityController<TripodSensor> controller;

    @Before
    public void openCapturedImage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        image = BackBoneMediaUtils.createImageFile(app);
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, TripodSensor.class)
                .putExtra("BACK_BONE_ACTION", 1000).putExtra("IMAGE_PATH", image.getPath());
        controller = Robolectric.buildActivity(TripodSensor.class, intent).setup();
        activity = controller.get();
        // Advancing the looper clock by two seconds runs delayed work posted during setup, so the
        // drawing view exists before any test looks it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Assumes the drawing view is the holder's first child; the pause test asserts that the holder
     * has exactly one child.
     */
    private View drawView() {
        return ((ViewGroup) activity.findViewById(R.id.backbone_attribute_add_image_holder)).getChildAt(0);
    }

    /**
     * One stroke along the diagonal from (20,20) through (60,60) to (100,100) in view coordinates,
     * with event times 0, 10, 20 and 30 ms; every point lies on y = x, so the stroke crosses
     * (50,50).
     */
    private void stroke() {
        View view = drawView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /**
     * Idles first so pending redraws finish, then draws the view into an offscreen bitmap of the
     * same size and samples (50,50), the point the stroke crosses.
     */
    private int markedPixel() {
        shadowOf(Looper.getMainLooper()).idle();
        View view = drawView();
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel(50, 50);
    }

    @Test
    public void strokeMarksImageAndClearRemovesIt() {
        // White before any stroke shows that only the image is drawn; red after a stroke is the
        // default pen colour; white again after clear shows the marks are gone and the image is
        // untouched.
        assertEquals(Color.WHITE, markedPixel());
        stroke();
        assertEquals(Color.RED, markedPixel());
        activity.findViewById(R.id.backbone_clear_marks).performClick();
        assertEquals(Color.WHITE, markedPixel());
    }

    @Test
    public void strokesStayAfterThePauseAndResumeOfTheScreen() {
        stroke();
        // After pause and resume, the holder must still have one child, so resume does not add a
        // second drawing view, and the red mark must remain.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.backbone_attribute_add_image_holder)).getChildCount());
        assertEquals(Color.RED, markedPixel());
    }

    @Test
    public void penPopupShowsRecentColoursAndPicksPenColour() {
        activity.findViewById(R.id.backbone_pen_settings).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup palette = (ViewGroup) popup.getContentView().findViewById(R.id.backbone_color_picker);
        // Counts ColorPickerSwatch views across every palette row, ignoring any other child views;
        // ten in total are expected.
        int swatches = 0;
        for (int r = 0; r < palette.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) palette.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                swatches += row.getChildAt(c) instanceof ColorPickerSwatch ? 1 : 0;
            }
        }
        assertEquals(9 + 1, swatches);
        ((ViewGroup) palette.getChildAt(0)).getChildAt(3).performClick();
        assertFalse(popup.isShowing());
        stroke();
        assertEquals(Color.BLUE, markedPixel());
    }

    @Test
    public void sendRefusesEmptySummaryAndNoNetworkThenStartsUpload() throws Exception {
        // The first positive click has an empty summary, so it must only toast; the dialog stays
        // open for the fields to be filled.
        activity.findViewById(R.id.backbone_send_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please Enter Summary", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.backbone_picture_details_summary)).setText("Pen broken");
        ((EditText) dialog.findViewById(R.id.backbone_picture_details_description)).setText("Steps");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.tripod_message_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The service start is polled for rather than read at once; once started, the activity
        // must also be finishing.
        Intent upload = awaitStartedService();
        assertEquals(UploadImageService.class.getName(), upload.getComponent().getClassName());
        assertEquals(image.getPath(), upload.getStringExtra("imagePath"));
        assertEquals("Pen broken", upload.getStringExtra("summary"));
        assertEquals("Steps", upload.getStringExtra("description"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadStartsAfterTheUserLeftTheScreen() throws Exception {
        activity.findViewById(R.id.backbone_send_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.backbone_picture_details_summary)).setText("Pen broken");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Destroying the activity right after confirming must not stop the upload service from
        // starting.
        controller.pause().stop().destroy();
        Intent upload = awaitStartedService();
        assertEquals(UploadImageService.class.getName(), upload.getComponent().getClassName());
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about ten seconds, idling the main looper each time
     * so work posted from other threads runs; it returns null if nothing started, and the caller
     * then fails on getComponent.
     */
    private Intent awaitStartedService() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(50);
        }
        return started;
    }
}
