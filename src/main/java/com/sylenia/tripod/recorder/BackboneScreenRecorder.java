/*
 * Mirrors the screen into a BBEncoder through a MediaProjection virtual display. startRecording
 * reads the screen size, creates an encoder and starts it on a new thread, then creates a virtual
 * display that draws onto the encoder's input surface. stopRecording tears these down. One shared
 * instance holds the current encoder, and the file accessors delegate to it.
 */
package com.sylenia.tripod.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;

import com.sylenia.tripod.utils.BackBoneMediaUtils;

import java.io.File;

public class BackboneScreenRecorder {
    private static BackboneScreenRecorder instance;
    private int screenWidth = 900;
    private int screenHeight = 1600;
    private DisplayMetrics displayMetrics;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private int densityDpi;
    private BBEncoder encoder;
    private Context context;

    /**
     * Only the first call stores its metrics and context; arguments passed in later calls are
     * ignored.
     */
    public static BackboneScreenRecorder getInstance(DisplayMetrics displayMetrics, Context context) {
        if (instance == null) {
            instance = new BackboneScreenRecorder();
            instance.displayMetrics = displayMetrics;
            instance.context = context;
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadDisplayMetrics() {
        densityDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    public void startRecording(MediaProjection mMediaProjection) {
        loadDisplayMetrics();
        // The encoder is sized to the screen in pixels, so a 1080 by 2400 display gives a 1080 by
        // 2400 video.
        encoder = new BBEncoder(screenWidth, screenHeight, BackBoneMediaUtils.createFile(context, 1));
        new Thread(encoder).start();
        this.mediaProjection = mMediaProjection;
        // This must come after the encoder is created, since the display renders into
        // encoder.getInputSurface().
        virtualDisplay = createVirtualDisplay();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VirtualDisplay createVirtualDisplay() {
        return mediaProjection.createVirtualDisplay("ScreenSharingDemo",
                screenWidth, screenHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                encoder.getInputSurface(), null /*Callbacks*/, null /*Handler*/);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording() {
        // Does nothing if recording never started; otherwise the encoder is stopped before the
        // projection and the display are released.
        if (virtualDisplay != null) {
            encoder.stop();
            mediaProjection.stop();
            virtualDisplay.release();
        }
    }

    /**
     * This method, release and isReleased all delegate to the encoder, which exists only after
     * startRecording.
     */
    public File getRecordedVideoFile() {
        return encoder.getRecordedVideoFile();
    }

    public void release() {
        encoder.releaseResources();
    }

    public boolean isReleased() {
        return encoder.isReleased();
    }
}
