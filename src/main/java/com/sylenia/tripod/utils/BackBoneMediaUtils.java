package com.sylenia.tripod.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Folders and files of the tool under the app's external files folder: the live-engineering
 * archive is unzipped there (its pages land in template1/), the archive itself is kept in the
 * hidden .Backbone folder, and screenshots and videos go to Tripod/Images and Tripod/Videos.
 */
public class BackBoneMediaUtils {

    public static File getAppBackboneHome(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getLiveEngineeringServerFolder(Context context) {
        return new File(getAppBackboneHome(context), "template1");
    }

    /**
     * The file the live-engineering archive is downloaded to.
     */
    public static File createLiveEngineeringFolder(Context context) {
        return new File(createFolder(context, ".Backbone"), "leap.zip");
    }

    public static File createImageFile(Context context) {
        return new File(createFolder(context, "Tripod/Images"), "IMG_" + timeStamp() + ".png");
    }

    /**
     * A new media file of the given type; the callers ask for type 1, a video.
     */
    public static File createFile(Context context, int type) {
        return new File(createFolder(context, "Tripod/Videos"), "VID_" + timeStamp() + ".mp4");
    }

    private static File createFolder(Context context, String name) {
        File folder = new File(getAppBackboneHome(context), name);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
