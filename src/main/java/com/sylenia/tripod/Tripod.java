/*
 * Adds debug-time tooling to a host app: it checks an app key once, then hooks every activity for
 * shake-to-screenshot, multi-finger gestures and crash handling, and on debuggable builds
 * downloads and unpacks a zip archive. The path is setup, then key validation, then
 * registerCallbacks, then the per-activity callbacks in LifecycleCallbacks. A key that is not yet
 * cached as valid is checked by an async request whose result comes back through apiHandler before
 * any callbacks exist. Shared preferences carry state across launches: key validity, install flags
 * and recording flags. Each user action ends in an Intent to TripodSensor, started as a new task
 * from the application context.
 */
package com.sylenia.tripod;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.squareup.seismic.ShakeDetector;
import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.common.api.data.DataResult;
import com.sylenia.tripod.activity.TripodBaseActivity;
import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.api.asynctasks.DataApiAsyncTask;
import com.sylenia.tripod.api.base.builders.BBOnRequestListener;
import com.sylenia.tripod.api.base.result.BBDataResult;
import com.sylenia.tripod.api.builder.TripodValidationBuilder;
import com.sylenia.tripod.api.request.ValidateBBKeyRequest;
import com.sylenia.tripod.api.result.BackboneValidResult;
import com.sylenia.tripod.enums.BackBoneActions;
import com.sylenia.tripod.errorhandling.UnCaughtException;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.model.BBValidity;
import com.sylenia.tripod.utils.BackBoneMediaUtils;
import com.sylenia.tripod.utils.PrefManager;

import in.championswimmer.sfg.lib.SimpleFingerGestures;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 
 * This class is the foundation of Tripod with all registering callbacks and
 * permission to the sensors.
 *
 */
public class Tripod {

	/**
	 * Default archive location; downloadLeapArchive reads the system property tripod.leap.url
	 * first and falls back to this only when that property is unset.
	 */
	private static final String LEAP_URL = "https://www.vendor.example/wp-content/uploads/2015/08/leap.zip";
	public static final String TAG = Tripod.class.getSimpleName();

	/**
	 * Replaced each time a non-TripodBaseActivity is created, so the process-wide default handler
	 * always wraps the most recently created such activity.
	 */
	private UnCaughtException exceptionHandler;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Written by extractArchive on the ExtractTask worker thread and read again in
	 * onExtractFinished on the main thread, which shows it in the notification.
	 */
	private String status;

	/**
	 * Fetched only in registerCallbacks, and only if shake reporting and vibration are both on
	 * then; if it is null, vibrate does nothing.
	 */
	private Vibrator vibrator;

	private boolean vibrationEnabled = true;

	private int vibrationMillis = 200;

	private boolean shakeToReport = false;

	/**
	 * When true, gestures are attached even on a non-debuggable build; shakeForced plays the same
	 * role for shake detection.
	 */
	private boolean gestureForced = false;

	private boolean shakeForced = false;

	private boolean sensorEnabled = false;

	private Application application;

	private LifecycleCallbacks lifecycleCallbacks;

	private String appKey;
	
	/**
	 * The activity that a screenshot is taken from and that gestures are attached to; set on
	 * create and on resume, but skipped for TripodBaseActivity so the tool's own screens are never
	 * captured.
	 */
	private Activity currentActivity;

	/**
	 * Only stores the key; nothing is validated or registered until setup is called.
	 */
	public Tripod(String key) {
		this.appKey = key;
	}

	/**
	 * Must run before anything else that uses application, which stays null until this call.
	 */
	public void setup(Application app, boolean enableShake) {
		initialize(app, enableShake);
	}

	public void disableVibration() {
		this.vibrationEnabled = false;
	}

	/**
	 * Only the flag and the duration change; if the vibrator was not fetched at registration, this
	 * does not fetch it later.
	 */
	public void enableVibration(int vibrationMillis) {
		this.vibrationEnabled = true;
		this.vibrationMillis = vibrationMillis;
	}

	/**
	 * Takes effect at once for hearShake and at the next resume for startShakeDetection, since
	 * both read the flag each time.
	 */
	public void disableShakeToReport() {
		this.shakeToReport = false;
	}

	/**
	 * The result is true only when a previous run cached the key as valid. Otherwise it starts the
	 * async check and returns false, and registerCallbacks is then called from onValidationResult
	 * rather than from initialize.
	 */
	private boolean ensureKeyValid() {
		boolean isValid = false;

		if (!PrefManager.getBool(this.application, "IS_BB_KEY_VALID",
				false)) {
			validateKey();
		} else {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Builds a request carrying the key, platform and package name, and runs it off the main
	 * thread; the result is posted to apiHandler.
	 */
	private void validateKey() {

		ValidateBBKeyRequest tripodRequest = new ValidateBBKeyRequest();
		tripodRequest.requestData = buildValidity(this.appKey);
		tripodRequest.requestDelegate = new TripodValidationBuilder();
		tripodRequest.requestType = TripodValidationBuilder.TripodRequestType.VALIDATE_TRIPOD_API_KEY;

		// A single request is passed as a one-element array, because execute takes varargs of
		// AbstractDataRequest.
		new DataApiAsyncTask(true, application.getApplicationContext(),
				apiHandler, null).execute(new AbstractDataRequest[]{tripodRequest});
	}

	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs
	 * Tripod, and validation results are handled on that thread.
	 */
	private Handler apiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The cast is unchecked; the payload is taken to be the DataResult for the validation
			// request sent in validateKey.
			onValidationResult((DataResult<BackboneValidResult>) msg.obj);
		}
	};

	/**
	 * Only a non-null result whose entity is non-null counts as success; then the key is cached so
	 * later launches skip the network check, and the callbacks are registered.
	 */
	private void onValidationResult(DataResult<BackboneValidResult> result) {

		if (result != null) {

			if (result.entity != null) {
				BLog.i(TAG, "Tripod Setup Successful...");
				PrefManager.saveBool(application, "IS_BB_KEY_VALID",
						true);
				PrefManager.saveString(application, "APP_KEY",
						this.appKey);
				PrefManager.saveBool(application,
						"IS_TRIPOD_SETUP_SUCCESS", true);

				registerCallbacks();
			} else {
				BLog.i(TAG, "Tripod Setup Failed...");
			}
		} else {
			BLog.i(TAG, "Tripod Setup Failed...");
		}

	}

	/**
	 * Identifies the caller by key, a fixed ANDROID platform and the app's package name.
	 */
	private BBValidity buildValidity(String apikey) {

		BBValidity validity = new BBValidity();
		validity.key = apikey;
		validity.platform = "ANDROID";

		PackageManager pm = application.getPackageManager();

		try {

			PackageInfo mInfo = pm.getPackageInfo(application.getPackageName(),
					0);
			validity.identifier = mInfo.packageName;

		} catch (PackageManager.NameNotFoundException ex) {
			// If the package lookup fails, identifier stays unset and the request is still sent.
			BLog.e(TAG, "getApplicationIdentifier()::  "
					+ ex.getLocalizedMessage());
		}
		return validity;
	}

	/**
	 * shakeToReport is set before ensureKeyValid, because registerCallbacks reads it to decide
	 * whether to fetch the vibrator.
	 */
	private void initialize(Application app, boolean enableShake) {

		this.application = app;
		this.shakeToReport = enableShake;

		if (ensureKeyValid()) {
			registerCallbacks();
		}
	}

	/**
	 * Reached either at once from initialize for a cached key, or later from a successful
	 * validation; each call registers a new LifecycleCallbacks with the application.
	 */
	private void registerCallbacks() {

		this.lifecycleCallbacks = new LifecycleCallbacks();
        this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        checkSetupDetails();

        try {

            // Vibration is only ever used by a shake capture, so the vibrator is fetched only when
            // both features are on.
            if (shakeToReport && vibrationEnabled) {
                this.vibrator = (Vibrator) this.application.getSystemService(Context.VIBRATOR_SERVICE);
            }

        } catch (Exception ex) {
            BLog.e(TAG, "init() :: " + ex.getMessage());
        }
    }

    /**
     * Downloads the archive only on a debuggable build where no earlier run has recorded a
     * successful install.
     */
    private void checkSetupDetails() {

        boolean hasSetupDetailsInstalled = PrefManager.getBool(this.application, "HAS_SETUP_DETAILS_INSTALLED", false);

        // The install flag is set only after a successful extraction, so a failed download or
        // extraction is tried again on the next registration.
        if (isDebuggable(this.application) && !isLiveEngineeringInstalled()) {

            startDownload();
        }

        // Once written, this flag stays true.
        if (!hasSetupDetailsInstalled) {
            PrefManager.saveBool(this.application, "HAS_SETUP_DETAILS_INSTALLED", true);
        }

    }

    private boolean isLiveEngineeringInstalled() {
        return PrefManager.getBool(this.application, "HAS_LIVE_ENGINEERING_INSTALLED", false);
    }

    /**
     * Unpacks each entry into the app's home directory, reading the zip stream in 8 KB chunks. Any
     * exception stops the whole extraction, marks it Failed and leaves the install flag unset, so
     * files already written remain and the download is tried again later.
     */
    private void extractArchive(File archive) {

        File dir = BackBoneMediaUtils.getAppBackboneHome(this.application.getApplicationContext());

        // The target root must exist before entries are resolved against its canonical path.
        if (!dir.isDirectory())
            dir.mkdirs();

        try {
            InputStream in = new FileInputStream(archive);
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                // Each entry name is checked here before any file is created, so a name that
                // escapes dir aborts extraction through the catch below.
                File target = resolveEntry(dir, ze.getName());
                if (ze.isDirectory()) {
                    File folder = target;
                    if (!folder.isDirectory())
                        folder.mkdirs();
                } else {
                    FileOutputStream out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // The entry is closed before its output file, after the read loop has drained
                    // it; reading then moves on to the next entry.
                    zin.closeEntry();
                    out.close();
                }
            }

            zin.close();
        } catch (Exception e) {
            BLog.e("Decompress", "unzip", e);

            status = "Failed";
            updateNotification(status);
            return;
        }

        // Reached only when every entry was written without an exception.
        PrefManager.saveBool(this.application, "HAS_LIVE_ENGINEERING_INSTALLED", true);

		status = "Successful";
		updateNotification(status);

    }

    /**
     * Resolves an entry name under dir, rejecting any name that leaves it. With dir
     * /data/app/home, the name sub/a.txt gives /data/app/home/sub/a.txt, which is kept. The name
     * ../x gives /data/app/x, which throws.
     */
    private File resolveEntry(File dir, String name) throws IOException {
        File target = new File(dir + "/" + name);
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // The separator is added to the prefix so a sibling such as /data/app/home2 is not taken
        // as inside /data/app/home; the equals case allows an entry that names dir itself.
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Archive entry outside target directory: " + name);
        }
        return target;
    }

    /**
     * dest is returned whether or not the copy succeeded, and the caller decides success from the
     * file length: a failed copy is deleted, so it has length 0.
     */
    private File downloadLeapArchive() {

        // The destination file comes from a helper, and this file is returned on every path,
        // including failure.
        File dest = BackBoneMediaUtils.createLiveEngineeringFolder(this.application.getApplicationContext());

        try {
            // The system property lets a different archive location be supplied without a code
            // change.
            URL url = new URL(System.getProperty("tripod.leap.url", LEAP_URL));

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            // Only the connect phase has a 10 second limit; reads use the connection's default.
            c.setConnectTimeout(10000);
            c.connect();

            InputStream in = c.getInputStream();
            FileOutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[4096];
            int len;
            int total = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
            }

            out.flush();
            out.close();
            in.close();
            c.disconnect();

        } catch (MalformedURLException e) {
            // On a malformed URL nothing is written and dest is not deleted, so the caller's
            // length check decides the outcome from whatever dest already holds.
            e.printStackTrace();
        } catch (IOException e) {
            // Deleting a partial download makes its length 0, which onDownloadFinished reads as
            // failure.
            e.printStackTrace();
            dest.delete();
        }

        return dest;
    }


    /**
     * AsyncTask runs onPreExecute on the calling thread, so this should be called where building
     * the notification is allowed.
     */
    private void startDownload() {
        new DownloadTask().execute();
    }

    /**
     * Chains into ExtractTask: the ongoing notification is shown first, the download runs off the
     * main thread, and extraction starts only if a non-empty file came back.
     */
    class DownloadTask extends AsyncTask<File, Void, File> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This creates notificationBuilder, which updateNotification needs, so it must come
            // before any status update for this download.
            liveEngineeringSetupNoti(application.getApplicationContext().getString(R.string.info_tripod_setup_title));
        }

        @Override
        protected File doInBackground(File... params) {
            return downloadLeapArchive();
        }

        @Override
        protected void onPostExecute(File result) {
            onDownloadFinished(result);
        }

        protected void onDownloadFinished(File result) {
            super.onPostExecute(result);

            // A missing or zero-length file counts as failure; an IOException in the download
            // deletes the file, which gives length 0.
            if (result != null && result.length() > 0) {
                new ExtractTask().execute(result);
            } else {
                updateNotification("Failed");
            }
        }
    }

    /**
     * Builds an indeterminate progress notification and stores its builder so later status updates
     * reuse the same title and icon.
     */
    public void liveEngineeringSetupNoti(String title) {
        notificationBuilder = new NotificationCompat.Builder(application)
                .setSmallIcon(R.drawable.backbone_send_bug_report)
                .setContentTitle(title)
                .setContentText("Inprogress")
                .setProgress(0, 0, true)
                .setOngoing(false);

        NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 10000 makes every later update replace this notification rather than add a
        // new one.
        mNotifyMgr.notify(10000, notificationBuilder.build());
    }

    /**
     * Needs notificationBuilder to exist, so liveEngineeringSetupNoti must have been called first;
     * setting progress to 100 of 100 ends the spinner and shows a full bar.
     */
    private void updateNotification(String status) {

        // Auto-cancel lets the user dismiss the finished notification by tapping it.
        notificationBuilder.setContentText(status).setOngoing(false).setAutoCancel(true).setProgress(100, 100, false);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);

        NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(10000, notificationBuilder.build());
    }

    /**
     * Holds one ShakeDetector for all activities: it is started on each resume and stopped on each
     * pause, so only the foreground activity listens, and TripodBaseActivity screens are skipped
     * for both.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks,
            ShakeDetector.Listener {

        private SensorManager sensorManager;
        private ShakeDetector shakeDetector;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The tool's own activities are skipped, so crashes are reported against the host
            // activity.
            if (!(activity instanceof TripodBaseActivity)) {
            	currentActivity = activity;

                exceptionHandler = new UnCaughtException(activity);
                // This replaces any default handler already set in the process, including one set
                // by a previous activity.
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            }
        }

        /**
         * The activity argument only decides whether gestures are allowed; the listener is
         * attached to currentActivity, which onActivityResumed sets to that same activity just
         * before calling this.
         */
        private void attachGestures(Activity activity) {
            if (isDebuggable(activity) || gestureForced) {
                try {
                    // Every step in the chain to the decor view is checked, because a window that
                    // is not ready would throw inside the try.
                    if (currentActivity != null && currentActivity.getWindow() != null && currentActivity.getWindow().getDecorView() != null) {
                        View rootView = currentActivity.getWindow().getDecorView();

                        SimpleFingerGestures.DEBUG = false;
                        // With touch consumption off, the app's own touch handling still receives
                        // every event the gesture detector sees.
                        SimpleFingerGestures.CONSUME_TOUCH_EVENTS = false;

                        SimpleFingerGestures fingerGestures = new SimpleFingerGestures();
                        fingerGestures.setOnFingerGestureListener(new SimpleFingerGestures.OnFingerGestureListener() {
                            public boolean onSwipeUp(int fingers, long gestureDuration) {

                                // Swipe up needs exactly three fingers, while the other gestures
                                // accept three or more. Starting the live server needs Wi-Fi and
                                // no recording in progress.
                                if (fingers == 3) {

                                    if (isWifiConnected()) {

                                        if (!PrefManager.getBool(application, "IS_SCREEN_RECORDING", false)){
                                            startServer();
                                        } else {
                                			Toast.makeText(application, R.string.info_screen_recording_inprogress, Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Toast.makeText(application, R.string.info_connect_to_wifi, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Every handler returns false, so no gesture claims the touch.
                                return false;
                            }

        					private boolean isWifiConnected() {
        						
        						ConnectivityManager connectionManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        						
        					    // Only the Wi-Fi interface is checked, so a phone on mobile data
        					    // alone is reported as not connected.
        					    NetworkInfo wifi = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        					    return wifi != null && wifi.isConnected();
        					}

                            public boolean onSwipeDown(int fingers, long gestureDuration) {

                                // Stopping is sent without checking any state, so the stop Intent
                                // goes out even if no server was started.
                                if (fingers >= 3) {
                                    stopServer();
                                }

                                return false;
                            }

                            public boolean onSwipeLeft(int fingers, long gestureDuration) {
                                if (fingers >= 3) {

                                    // Screen recording requires API 21 or later; older devices
                                    // only get a message.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                        if (PrefManager.getBool(application, "IS_SCREEN_RECORDING", false)){
                                            stopRecording();
                                        } else {

                                            Toast.makeText(application, R.string.info_screen_recording_not_started, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(application, application.getString(R.string.tripod_message_recording_platfrom_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                                return false;
                            }

                            public boolean onSwipeRight(int fingers, long gestureDuration) {
                                if (fingers >= 3) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                        boolean isRecording = PrefManager.getBool(application, "IS_SCREEN_RECORDING", false);
                                        // A recording is started only when neither a screen
                                        // recording nor a live session is marked as running in
                                        // preferences.
                                        boolean isLiveEngineeringRecording = PrefManager.getBool(application, "IS_LIVE_ENGINEETRING_STARTED", false);

                                        if (!isRecording) {

                                            if (!isLiveEngineeringRecording) {
                                                startRecording();
                                            } else {
                                                Toast.makeText(application, R.string.info_live_engineering_progress, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(application, R.string.info_screen_recording_progress, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // On pre-Lollipop devices the recording flag is cleared,
                                        // so a flag left over from another state cannot block
                                        // later checks.
                                        PrefManager.saveBool(application, "IS_SCREEN_RECORDING", false);

                                        Toast.makeText(application, application.getString(R.string.tripod_message_recording_platfrom_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                                return false;
                            }

                            public boolean onPinch(int fingers, long gestureDuration) {
                                return false;
                            }

                            public boolean onUnpinch(int fingers, long gestureDuration) {
                                return false;
                            }
                        });

                        // Replaces any touch listener the decor view already had.
                        rootView.setOnTouchListener(fingerGestures);
                    }
                } catch (Exception e) {
                    BLog.e(TAG, "startGestureDetection() ::   " + e);
                }
            }
        }

        /**
         * Shake detection needs a debuggable build or shakeForced, plus shake reporting enabled
         * and a non-tool activity; the detector is made once and reused.
         */
        private void startShakeDetection(Activity activity) {

            if ((isDebuggable(activity) || shakeForced) && shakeToReport && activity != null && !(activity instanceof TripodBaseActivity)) {

                sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);

                // After this assignment the detector is never null, so the following check always
                // passes.
                if (shakeDetector == null)
                    shakeDetector = new ShakeDetector(this);

                if (shakeDetector != null)
                    shakeDetector.start(sensorManager);
            }
        }

        /**
         * Called on pause so the sensor listener does not run while no host activity is in the
         * foreground.
         */
        private void stopShakeDetection() {
            if (shakeDetector != null)
                shakeDetector.stop();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

            // Pausing the tool's own activity leaves detection alone, since it was never started
            // for that activity.
            if (!(activity instanceof TripodBaseActivity)) {
                stopShakeDetection();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

            if (!(activity instanceof TripodBaseActivity)) {

                // Set here as well as in onActivityCreated, so returning to an earlier activity
                // makes it the capture target again.
                currentActivity = activity;

                startShakeDetection(activity);
                attachGestures(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        /**
         * Vibrates only when vibration is enabled and a vibrator was fetched; any failure is
         * logged and does not stop the capture.
         */
        private void vibrate() {

            try {
                if (vibrationEnabled) {
                    if (vibrator != null) {
                        vibrator.vibrate(vibrationMillis);
                    }
                }
            } catch (Exception ex) {
                BLog.e(TAG, "vibrate() :: " + ex.getMessage());
            }
        }

        @Override
        public void hearShake() {

            // The flag is checked again at shake time, so disableShakeToReport stops captures even
            // while the detector is running.
            if (shakeToReport) {
                captureScreenshot();
            }
        }

    }

	/**
	 * Reads FLAG_DEBUGGABLE from the package's ApplicationInfo and falls back to false if the
	 * package cannot be found.
	 */
	private boolean isDebuggable(Context appContext) {

		boolean isDebuggable = false;

		try {

			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// The result is a bit test: a non-zero AND with the flag means the build is
			// debuggable.
			isDebuggable = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

		} catch (PackageManager.NameNotFoundException e) {
			// debuggable variable will remain false
		}

		return isDebuggable;
	}

	/**
	 * Draws the current activity's decor view through its drawing cache, saves it as a PNG and
	 * opens TripodSensor with the image path. Nothing happens if there is no current activity or
	 * window.
	 */
	private void captureScreenshot() {
		
		if (currentActivity != null && currentActivity.getWindow() != null && currentActivity.getWindow().getDecorView() != null) {

            View rootView = currentActivity.getWindow().getDecorView();

            // The drawing cache must be enabled and built before getDrawingCache can return the
            // view's bitmap.
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache(true);
            lifecycleCallbacks.vibrate();

            // saveBitmap returns null when writing fails, and the empty check below then skips
            // starting the report screen.
            String pathtofile = saveBitmap(rootView.getDrawingCache());

            if (!TextUtils.isEmpty(pathtofile)) {
                Intent bugReportIntent = new Intent(application.getApplicationContext(), TripodSensor.class);
                bugReportIntent.putExtra("IMAGE_PATH", pathtofile);
                bugReportIntent.putExtra("BACK_BONE_ACTION", BackBoneActions.SCREEN_CAPTURE);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(bugReportIntent);
            }
        }
	}

    /**
     * The quality value 85 has no effect for PNG, which is lossless; the file is created under a
     * path from the helper, using currentActivity as context.
     */
    private String saveBitmap(Bitmap bitmap){

        File imagePath = BackBoneMediaUtils.createImageFile(currentActivity);

        try {
            FileOutputStream out = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return imagePath.getAbsolutePath();
    }

    /**
     * Runs extractArchive off the main thread, then repeats the final status on the notification
     * once back on the main thread.
     */
    class ExtractTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            return extractInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onExtractFinished(result);
        }

        protected Void extractInBackground(File... params) {

            // Only the first file passed is extracted; DownloadTask passes exactly one.
            extractArchive(params[0]);

            return null;
        }

        protected void onExtractFinished(Void result) {
            super.onPostExecute(result);
            // status was set by extractArchive during the background step, so this shows either
            // Successful or Failed.
            updateNotification(status);
        }
    }

    /**
     * Asks TripodSensor to start the live server; stopServer sends the same Intent with the flag
     * false and the stop action.
     */
    public void startServer(){
        Intent bugReportIntent = new Intent(application.getApplicationContext(), TripodSensor.class);
        bugReportIntent.putExtra("START_LIVE_SERVER", true);
        bugReportIntent.putExtra("BACK_BONE_ACTION", BackBoneActions.START_LIVE_ENGINNERING);
        bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(bugReportIntent);
    }

    public void stopServer(){
        Intent bugReportIntent = new Intent(application.getApplicationContext(), TripodSensor.class);
        bugReportIntent.putExtra("START_LIVE_SERVER", false);
        bugReportIntent.putExtra("BACK_BONE_ACTION", BackBoneActions.STOP_LIVE_ENGINNERING);
        bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(bugReportIntent);
    }

    /**
     * Only the action is sent; the checks for API level and the running-recording flag happen in
     * the swipe handlers before this is called.
     */
    private void startRecording() {
        Intent bugReportIntent = new Intent(application.getApplicationContext(), TripodSensor.class);
        bugReportIntent.putExtra("BACK_BONE_ACTION", BackBoneActions.START_RECORDING);
        bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(bugReportIntent);
    }

    public void stopRecording() {
        Intent bugReportIntent = new Intent(application.getApplicationContext(), TripodSensor.class);
        bugReportIntent.putExtra("BACK_BONE_ACTION", BackBoneActions.STOP_RECORDING);
        bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(bugReportIntent);
    }

    /**
     * A second path for setup results: success needs a non-null result flagged successful with an
     * entity, and it caches the same preferences as onValidationResult before registering
     * callbacks.
     */
    private BBOnRequestListener requestListener = new BBOnRequestListener() {

        @Override
        public <T> void onRequestStart() {
            Log.i("TRIPOD_SETUP", "Tripod Setup Started...");
            liveEngineeringSetupNoti(application.getApplicationContext().getString(R.string.info_tripod_setup_title));
        }

        @Override
        public <T> void onRequestResult(BBDataResult<T> result) {

            if (result != null) {
                if (result.successful) {

                    if (result.entity != null) {
                        Log.i("TRIPOD_SETUP", "Tripod Setup Successful...");
                        PrefManager.saveBool(application, "IS_BB_KEY_VALID", true);
                        PrefManager.saveString(application, "APP_KEY", appKey);
                        PrefManager.saveBool(application, "IS_TRIPOD_SETUP_SUCCESS", true);

                        registerCallbacks();
                    }
                }
            }
        }

        @Override
        public <T> void onRequestFail(String error) {
            Log.i("TRIPOD_SETUP", "Error Tripod Setup --- <<<   " + error + "   >>>");
            updateNotification("Failed");

            // A failure clears the setup-success flag but leaves IS_BB_KEY_VALID as it was.
            PrefManager.saveBool(application, "IS_TRIPOD_SETUP_SUCCESS", false);
        }
    };


}
