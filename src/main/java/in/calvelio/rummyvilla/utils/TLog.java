package in.calvelio.rummyvilla.utils;

import android.util.Log;

/**
 * The app's logger, over android.util.Log.
 */
public class TLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
