/*
 * Hosts one screen chosen from the launching intent's BACK_BONE_ACTION extra, and starts or stops
 * a local live-engineering HTTP server. onCreate picks a free port counting up from 7777. onResume
 * then builds the fragment for the action and places it in backbone_container, while some actions
 * also start or stop the server as a side effect. Starting the server serves the app's external
 * files directory and private data directory, posts an ongoing notification whose Stop action
 * relaunches this activity with the stop action, and stores the running state in preferences under
 * IS_LIVE_ENGINEETRING_STARTED. After setActionComplete is called, the next resume closes the
 * activity.
 */
package com.sylenia.tripod.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.Toast;

import com.sylenia.tripod.R;
import com.sylenia.tripod.enums.BackBoneActions;
import com.sylenia.tripod.fragments.ApplicationDataFragment;
import com.sylenia.tripod.fragments.BackboneAuthFragment;
import com.sylenia.tripod.fragments.BackboneVideoRecordFragment;
import com.sylenia.tripod.fragments.BuildHistory;
import com.sylenia.tripod.fragments.FeedbackFragment;
import com.sylenia.tripod.fragments.LiveEnginneringFragment;
import com.sylenia.tripod.fragments.ScreenCaptureFragment;
import com.sylenia.tripod.listeners.BackboneCallbackListener;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.nanoserver.LiveEngineeringServer;
import com.sylenia.tripod.utils.BackBoneMediaUtils;
import com.sylenia.tripod.utils.PrefManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * BackboneCallbackListener callbacks arrive here; onShowAllActions is answered by starting the
 * server.
 */
public class TripodSensor extends TripodBaseActivity implements BackboneCallbackListener {

    private static final String TAG = TripodSensor.class.getSimpleName();
    private static final int RECORD_AUDIO_REQUEST_CODE = 2000;
    private static final int STORAGE_REQUEST_CODE = 2001;
    /**
     * Set once the microphone permission dialog has been shown and never cleared in this class, so
     * later START_RECORDING handling in this instance goes straight to LiveEnginneringFragment.
     */
    private boolean audioPermissionRequested = false;
    /**
     * Static, so every instance shares it; onCreate resets it to 7777 and moves it up to the first
     * bindable port, and both the server and the notification URL read it.
     */
    private static int port = 7777;
    /**
     * Set by setActionComplete; when true, the next onResume finishes the activity instead of
     * showing a screen.
     */
    private boolean actionComplete;
    private LiveEngineeringServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.back_bone_home_main_layout);
        setupActionBar();
        // The port has to be chosen here, before onResume can reach startServer through
        // START_LIVE_ENGINNERING.
        findAvailablePort();



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check of 1 matches the single permission requested in getDesiredFragment; a
        // dismissed dialog gives an empty array and is ignored. A grant does not start recording;
        // the toast asks the user to trigger the action again.
        if (requestCode == RECORD_AUDIO_REQUEST_CODE && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BLog.d(TAG, "RECORD_AUDIO GRANTED");
            Toast.makeText(this, R.string.tripod_info_swipe_again, Toast.LENGTH_LONG).show();
        }
        // A storage permission granted under this request code starts the server at once.
        if (requestCode == STORAGE_REQUEST_CODE && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BLog.d(TAG, "WRITE_EXTERNALSTRONGE GRANTED");
            startServer();
        }
    }

    private void findAvailablePort() {

        // The search always restarts at 7777, so a port found by an earlier instance is discarded;
        // with 7777 and 7778 already bound, the loop stops at 7779.
        port = 7777;

        while (!isPortAvailable(port)) {
            port++;
        }
    }

    /**
     * Binding a ServerSocket is the test: success means nothing else holds the port, and the
     * finally block releases it so the server can bind that port later.
     */
    private boolean isPortAvailable(int port) {
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    // the port was free; a failed close does not change that
                }
            }
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        if (!actionComplete) {
            // A screen already shown stays as it is after a pause, with what the user did on it.
            if (getFragmentManager().findFragmentById(R.id.backbone_container) == null) {
                showFragment(getDesiredFragment());
            }
        } else {

            // setActionComplete was called, so coming back to this screen closes the activity.
            finish();
        }
    }

    public void setActionComplete() {
        actionComplete = true;
    }

    private Fragment getDesiredFragment() {
        // NO_ACTION is the default when the extra is missing; any value not matched below falls to
        // the final else and shows LiveEnginneringFragment.
        int action = getIntent().getIntExtra("BACK_BONE_ACTION", BackBoneActions.NO_ACTION);
        BLog.i(TAG, "getDesiredFragment() ::  Action :: " + action);
        Fragment fragment = null;

        if (action == BackBoneActions.FEEDBACK) {
            fragment = new FeedbackFragment();
        } else if (action == BackBoneActions.SCREEN_CAPTURE) {

            fragment = createScreenCaptureFragment();

        } else if (action == BackBoneActions.BUILD_HISTORY) {
            fragment = new BuildHistory();
        } else if (action == BackBoneActions.APPLICATION_DATA) {

            fragment = new ApplicationDataFragment();
        } else if (action == BackBoneActions.SETTINGS) {
            fragment = new LiveEnginneringFragment();
        } else if (action == BackBoneActions.START_LIVE_ENGINNERING) {
            // The server is started or stopped while the screen is being chosen; the fragment only
            // receives a START_LIVE_SERVER flag of true or false.
            startServer();
            fragment = createLiveServerFragment(true);
        }else if (action == BackBoneActions.STOP_LIVE_ENGINNERING) {
            stopServer();
            fragment = createLiveServerFragment(false);

        } else if (action == BackBoneActions.SHOW_LIVE_ENGINEERING_AUTH) {
            fragment = new BackboneAuthFragment();
        } else if (action == BackBoneActions.START_RECORDING) {
            // Recording starts at once below Android M or when RECORD_AUDIO is already granted;
            // otherwise the permission is requested, the flag is set, and LiveEnginneringFragment
            // is shown meanwhile.
            if (!audioPermissionRequested) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return createVideoRecordFragment(true);

                } else {
                    int permissionStatus = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO);
                    if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                        return createVideoRecordFragment(true);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                RECORD_AUDIO_REQUEST_CODE);
                        audioPermissionRequested = true;
                    }
                }
            }
            fragment = new LiveEnginneringFragment();
        } else if (action == BackBoneActions.STOP_RECORDING) {
            // Stopping needs no permission check; the fragment gets START_SCREEN_RECORDING set to
            // false.
            return createVideoRecordFragment(false);
        } else {

            fragment = new LiveEnginneringFragment();

        }

        return fragment;
    }

    /**
     * The flag goes into the arguments under START_SCREEN_RECORDING, where
     * BackboneVideoRecordFragment can read it.
     */
    private Fragment createVideoRecordFragment(boolean shouldStartScreenRecording) {
        Fragment fragment = new BackboneVideoRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("START_SCREEN_RECORDING", shouldStartScreenRecording);
        fragment.setArguments(bundle);
        return fragment;
    }

    private Fragment createLiveServerFragment(boolean shouldStartServer) {
        Fragment fragment = new LiveEnginneringFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("START_LIVE_SERVER", shouldStartServer);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * IMAGE_PATH is copied from the launching intent into the fragment's arguments; a missing
     * extra is passed on as null.
     */
    private Fragment createScreenCaptureFragment() {
        Fragment fragment = new ScreenCaptureFragment();
        Bundle bundle = new Bundle();
        bundle.putString("IMAGE_PATH", getIntent().getStringExtra("IMAGE_PATH"));
        fragment.setArguments(bundle);
        return fragment;

    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }


    }

    /**
     * The class name becomes the tag and nothing joins the back stack, so Back leaves the activity
     * instead of returning to an earlier screen.
     */
    private void showFragment(Fragment fragment) {
        navigateFragment(fragment, fragment.getClass().getSimpleName(), null, false);
    }

    /**
     * Replaces whatever fills backbone_container; arguments given here overwrite any the fragment
     * already carries, and the tag matters only when the transaction is added to the back stack.
     */
    protected void navigateFragment(Fragment fragment, String tag, Bundle arguments, boolean addToBackStack) {
        int container = R.id.backbone_container;
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        // These are android.app.Fragment instances, so the framework manager is used, not the
        // support manager that FragmentActivity also offers.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        ft.replace(container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the activity, and the item is still passed to the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onShowAllActions() {
        startServer();
    }

    public void stopServer() {
        server = LiveEngineeringServer.getInstance();
        // The instance is null-checked and stopped only while running; the preference flag and the
        // notification with id 10000 are cleared in every case.
        if(server !=null && server.isAlive()) {
            server.stop();
        }
        PrefManager.saveBool(getApplicationContext(),"IS_LIVE_ENGINEETRING_STARTED",false);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10000);
    }

    public void startServer() {
        try {
            // The package info supplies the private data directory. A NameNotFoundException here
            // or an IOException from the server calls lands in the catches, which record the
            // server as stopped.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String dataPath = packageInfo.applicationInfo.dataDir;
            String publicPath = getExternalFilesDir(null).getAbsolutePath();
            List<File> filesToServe = new ArrayList<>();
            filesToServe.add(new File(publicPath));
            filesToServe.add(new File(dataPath));
            server = LiveEngineeringServer.getInstance(getLocalIpAddress(), port, BackBoneMediaUtils.getLiveEngineeringServerFolder(this), getApplicationContext());
            server.setServeFiles(filesToServe);
            server.start();
            // The notification and the true flag come only after start returns without throwing.
            showLiveEngineeringNotification();
            PrefManager.saveBool(getApplicationContext(),"IS_LIVE_ENGINEETRING_STARTED",true);
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(TAG, "startServer() :: " + e);
            PrefManager.saveBool(getApplicationContext(),"IS_LIVE_ENGINEETRING_STARTED",false);
        } catch (IOException e) {
            BLog.e(TAG, "startServer() :: " + e);
            PrefManager.saveBool(getApplicationContext(),"IS_LIVE_ENGINEETRING_STARTED",false);
        }
    }

    public void showLiveEngineeringNotification() {

        String serverUrl = getServerUrl();
        Toast.makeText(this, "Live Enginnering @ " + serverUrl, Toast.LENGTH_SHORT).show();
        // Tapping Stop relaunches this activity with STOP_LIVE_ENGINNERING, which
        // getDesiredFragment answers by calling stopServer.
        Intent notificationIntent = new Intent(this, TripodSensor.class);
        notificationIntent.putExtra("BACK_BONE_ACTION", BackBoneActions.STOP_LIVE_ENGINNERING);
        notificationIntent.putExtra("START_LIVE_SERVER", false);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching earlier PendingIntent and
        // replaces its extras.
        PendingIntent stopServerIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.backbone_send_bug_report)
                .setContentTitle("Live Engineering Server")
                .setContentText(serverUrl)
                .addAction(R.drawable.ic_backbone_stop_server, "Stop Server", stopServerIntent).setOngoing(true);


        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 10000 is also the id stopServer cancels, so a new start replaces the old notification
        // instead of adding a second one.
        notificationManager.notify(10000, b.build());
    }

    private String getServerUrl() {
        return String.format("http://%s:%s", getLocalIpAddress(), port);
    }

    @SuppressLint("DefaultLocale")
    private String getLocalIpAddress() {
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // WifiInfo packs the IPv4 address with its first octet in the lowest byte, so the bytes
        // are read from low to high: 0x0500A8C0 yields 192.168.0.5. Masking with 0xff after the
        // shift removes the sign bits that an arithmetic shift brings in when the top octet is 128
        // or more.
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                ((ip >> 24) & 0xff)
        );
    }
}
