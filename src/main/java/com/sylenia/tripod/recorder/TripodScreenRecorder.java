/*
 * Records the screen with microphone audio through a MediaRecorder, which a MediaProjection
 * virtual display draws into. The recorder, its output file, the context and densityDpi are static
 * and set up once in getInstance, which configures and prepares the recorder before anything can
 * start. stopRecording resets the recorder and sets reset, so the next startRecording configures
 * it again with a new output file and prepares it before recorder.start. getRecordedVideoFile
 * returns the file of the latest configuration until release clears it.
 */
package com.sylenia.tripod.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;

import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.utils.BackBoneMediaUtils;

import java.io.File;
import java.io.IOException;

public class TripodScreenRecorder {

    /**
     * The video is 480 by 640 whatever the screen size; the virtual display is created at this
     * size, so the screen is scaled into it.
     */
    private static final int VIDEO_WIDTH = 480;
    private static final int VIDEO_HEIGHT = 640;
    private static TripodScreenRecorder instance;
    private static int densityDpi;
    private static File outputFile;
    private static MediaRecorder recorder;
    private static Context context;
    private int screenWidth = 900;
    private int screenHeight = 1600;
    private boolean recording = false;
    private boolean reset = false;
    private DisplayMetrics displayMetrics;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    public static TripodScreenRecorder getInstance(DisplayMetrics displayMetrics, Context context) {
        if (instance == null) {
            instance = new TripodScreenRecorder();
            instance.displayMetrics = displayMetrics;
            // The context must be stored before configureRecorder, which uses it to create the
            // output file.
            TripodScreenRecorder.context = context;
            densityDpi = displayMetrics.densityDpi;

            recorder = new MediaRecorder();
            configureRecorder();
            prepareRecorder();
        }
        return instance;
    }

    /**
     * Failures are only printed, and a recorder left unprepared then throws in getSurface or
     * start.
     */
    private static void prepareRecorder() {
        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void configureRecorder() {
        // MediaRecorder needs its sources before the output format, and the encoders, bit rate,
        // frame rate and size after it; calling these in another order throws
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setVideoEncodingBitRate(3000000);
        recorder.setVideoFrameRate(16);
        recorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);

        // Each configuration creates a new output file, which replaces the one
        // getRecordedVideoFile returned before.
        outputFile = BackBoneMediaUtils.createFile(context, 1);
        recorder.setOutputFile(outputFile.getAbsolutePath());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadDisplayMetrics() {
        densityDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * recorder.getSurface works only after prepare(), done in getInstance, or here again after a
     * stop has reset the recorder. The display uses densityDpi from getInstance, because
     * loadDisplayMetrics runs after it.
     */
    public void startRecording(MediaProjection mMediaProjection) {
        // reset is set only by stopRecording, after recorder.reset() has returned the recorder to
        // its initial state and discarded the previous setup.
        if (reset) {
            configureRecorder();
            prepareRecorder();
            reset = false;
        }
        this.mediaProjection = mMediaProjection;
        virtualDisplay = createVirtualDisplay();
        loadDisplayMetrics();
        recorder.start();
        recording = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VirtualDisplay createVirtualDisplay() {
        return mediaProjection.createVirtualDisplay("MainActivity",
                VIDEO_WIDTH, VIDEO_HEIGHT, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording() {
        try {
            if (recording) {
                try {
                    // stop throws a RuntimeException when no valid data was recorded, for example
                    // when it is called right after start; the error is logged and the reset still
                    // runs.
                    recorder.stop();
                } catch (RuntimeException ex) {
                    BLog.e("stopRecording", ex.getMessage());
                }
                recorder.reset();
                reset = true;
            }
            mediaProjection.stop();
            // After a completed stop, a repeated call skips recorder.stop and reset.
            recording = false;
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
        } catch (Exception ex) {
            BLog.e("stopRecording", ex.getMessage());
        }
    }

    public static File getRecordedVideoFile() {
        return outputFile;
    }

    /**
     * Only drops the file reference; the recorder itself keeps its state.
     */
    public void release() {
        outputFile = null;
    }

    public boolean isReleased() {
        return outputFile == null;
    }

}
