/*
 * Drives a screen-recording session from a fragment with no view of its own, choosing on creation
 * between starting and stopping by the START_SCREEN_RECORDING argument. Starting checks audio and
 * write-settings permissions, optionally turns on the system show-touches setting, asks for
 * MediaProjection consent, starts the BackboneScreenRecorder, posts an ongoing notification whose
 * action starts TripodSensor with STOP_RECORDING, and finishes the activity. Stopping cancels that
 * notification, stops the recorder and asks for a summary and description, then hands the video
 * path to UploadVideoService, or deletes the file on cancel. The IS_SCREEN_RECORDING preference
 * tracks whether a recording is under way.
 */
package com.sylenia.tripod.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.sylenia.tripod.R;
import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.api.base.builders.BBOnRequestListener;
import com.sylenia.tripod.api.base.result.BBDataResult;
import com.sylenia.tripod.enums.BackBoneActions;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.recorder.BackboneScreenRecorder;
import com.sylenia.tripod.services.UploadVideoService;
import com.sylenia.tripod.utils.PrefManager;

import java.io.File;

public class BackboneVideoRecordFragment extends Fragment {

    /**
     * Request codes: 1000 tags the projection consent result in onActivityResult, while 1001 and
     * 112 tag permission answers in onRequestPermissionsResult.
     */
    private static final int SCREEN_CAPTURE_REQUEST = 1000;
    private static final int AUDIO_PERMISSION_REQUEST = 1001;
    private static final int WRITE_SETTINGS_REQUEST = 112;
    private static final String TAG = BackboneVideoRecordFragment.class.getSimpleName();
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private BackboneScreenRecorder screenRecorder;
    /**
     * Filled from the details dialog's fields before they are put on the upload intent.
     */
    private String summary, description;
    private ProgressDialog progressDialog;
    private boolean startPending;
    /**
     * Set by showUploadNotification. finishUpload reuses both to update that same notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder uploadNotificationBuilder;
    /**
     * Settings.System key where 1 shows touches on screen and 0 hides them.
     */
    private final String showTouchesKey = "show_touches";
    /**
     * True only when write-settings permission is held or has been granted. It gates both
     * enableShowTouches and disableShowTouches.
     */
    private boolean canToggleTouches = false;

    public BackboneVideoRecordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The recorder is obtained before the arguments are handled, since both branches of
        // handleStartIntent use it. Returning super's view leaves the fragment without a layout of
        // its own.
        initRecorder();
        handleStartIntent();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The default display's metrics are read and handed to getInstance together with the
        // activity.
        screenRecorder = BackboneScreenRecorder.getInstance(metrics, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void handleStartIntent() {
        // Arguments must be set. A true value starts a session, and anything else, including a
        // missing key (which reads as false), stops one.
        if (getArguments().getBoolean("START_SCREEN_RECORDING")) {
            // This check may request the permission. Its result only decides whether touches are
            // shown.
            canToggleTouches = checkWriteSettingsPermission();
            // If audio permission is missing, it is requested, and capture starts from
            // onRequestPermissionsResult instead.
            if (checkAudioPermission()) {
                requestScreenCapture();
            }
        } else {
            // Cleared first, so the flag ends up false whether or not a recording was live.
            PrefManager.saveBool(getActivity(), "IS_SCREEN_RECORDING", false);
            // With no recorder, or one already released, there is nothing to stop, so the activity
            // just closes.
            if (screenRecorder != null && !screenRecorder.isReleased()) {
                stopRecording();
            } else {
                getActivity().finish();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestScreenCapture() {
        startPending = true;
        // Show touches is switched on before the consent dialog so it is active when recording
        // begins. disableShowTouches undoes it on denial or stop.
        enableShowTouches();
        projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The user's answer returns to onActivityResult under SCREEN_CAPTURE_REQUEST.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopRecording() {
        // The ongoing notification is removed and the recorder stopped before the dialog, so the
        // dialog's upload or delete works on the stopped recording.
        cancelRecordingNotification();
        screenRecorder.stopRecording();
        showDetailsDialog();
        disableShowTouches();
    }

    private void cancelRecordingNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // 30000 is the id under which showRecordingNotification posted the recording notice.
        mNotificationManager.cancel(30000);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCREEN_CAPTURE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The flag is set true only after consent. handleStartIntent and the dialog's
                    // Cancel set it back to false.
                    PrefManager.saveBool(getActivity(), "IS_SCREEN_RECORDING", true);
                    startRecording(resultCode, data);
                } else {
                    Toast.makeText(getActivity(), "Screen Recording permission denied", Toast.LENGTH_SHORT).show();
                    disableShowTouches();
                    getActivity().finish();
                }
                break;

            default:
                Log.e(TAG, "Unknown request code: " + requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startRecording(int resultCode, Intent data) {
        // resultCode and data must be the consent result; getMediaProjection turns them into the
        // projection that feeds the recorder.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        screenRecorder.startRecording(mediaProjection);
        showRecordingNotification();
        // The activity finishes at once, and recording goes on through the recorder until it is
        // stopped from the notification.
        getActivity().finish();
    }

    private void showRecordingNotification() {
        Intent intent = new Intent(getActivity(), TripodSensor.class);
        // Tapping the action starts TripodSensor with BACK_BONE_ACTION set to STOP_RECORDING.
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent with request
        // code 0.
        intent.putExtra("BACK_BONE_ACTION", BackBoneActions.STOP_RECORDING);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Marked ongoing, so the user cannot swipe it away while recording.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(R.drawable.backbone_send_bug_report)
                .setContentTitle("Screen Recording in Progress")
                .addAction(R.drawable.ic_backbone_stop_server, "Stop recording", pIntent)
                .setOngoing(true);

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(30000, notificationBuilder.build());
    }

    private void showDetailsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Video Details");
        View view = getActivity().getLayoutInflater().inflate(R.layout.backbone_picture_summary, null);
        final EditText details_summary = (EditText) view.findViewById(R.id.backbone_picture_details_summary);
        final EditText details_description = (EditText) view.findViewById(R.id.backbone_picture_details_description);

        builder.setView(view)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefManager.saveBool(getActivity(), "IS_SCREEN_RECORDING", false);
                        dialog.cancel();
                        // Cancel throws the recording away by deleting its file.
                        screenRecorder.getRecordedVideoFile().delete();
                        getActivity().finish();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty summary shows a toast and opens a fresh dialog; text typed so far is
                // not carried over.
                if (TextUtils.isEmpty(details_summary.getText())) {
                    Toast.makeText(getActivity(), "Please enter summary", Toast.LENGTH_SHORT).show();
                    showDetailsDialog();
                } else {
                    summary = details_summary.getText().toString();
                    // description keeps its earlier value when the field's text is null.
                    if (details_description.getText() != null) {
                        description = details_description.getText().toString();
                    }
                    // The upload runs in UploadVideoService with the summary, the description and
                    // the recorded file's absolute path as extras.
                    Intent uploadIntent = new Intent(getActivity(), UploadVideoService.class);
                    uploadIntent.putExtra("summary", summary);
                    uploadIntent.putExtra("description", description);
                    uploadIntent.putExtra("filepath", screenRecorder.getRecordedVideoFile().getAbsolutePath());
                    getActivity().startService(uploadIntent);
                    // Marks the action complete on the hosting activity before closing; the cast
                    // requires the host to be a TripodSensor.
                    if (getActivity() != null) {
                        ((TripodSensor) getActivity()).setActionComplete();
                        getActivity().finish();
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Callbacks for an upload request. Both outcomes update the upload notification, dismiss
     * progress and close the activity, and only success deletes the video and releases the
     * recorder.
     */
    private BBOnRequestListener uploadListener = new BBOnRequestListener() {

        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestResult(BBDataResult<T> response) {
            finishUpload("Upload Successful");
            dismissProgress();
            // The file is removed only after a successful upload, and only if it still exists.
            File file = screenRecorder.getRecordedVideoFile();
            if (file.exists()) {
                file.delete();
            }
            screenRecorder.release();
            getActivity().finish();
        }

        @Override
        public <T> void onRequestFail(String response) {
            finishUpload("Upload Failed");
            dismissProgress();
            // On failure the video file is kept and an error toast is shown.
            Toast.makeText(getActivity(), getActivity().getString(R.string.tripod_error_submitting_picture), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    };


    private void showUploadProgress() {
        try {
            // Any exception while showing the dialog is ignored, and progressDialog then keeps its
            // previous value.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.tripod_send_picture));
        } catch (Exception ignore) {
        }
    }

    private void dismissProgress() {
        // Does nothing when no dialog has been shown yet.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    private void showUploadNotification() {
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        uploadNotificationBuilder = new NotificationCompat.Builder(getActivity());
        // Set the title, text, and icon
        uploadNotificationBuilder.setContentTitle("Uploading Video")
                .setContentText("Upload in progress")
                .setOngoing(false)
                        /* Set the icon*/
                .setSmallIcon(R.drawable.backbone_send_bug_report);
        // A max of 0 with indeterminate set shows an animated bar with no percentage.
        uploadNotificationBuilder.setProgress(0, 0, true);
        // Reuses id 30000, so this replaces the recording notification if it is still showing.
        notificationManager.notify(30000, uploadNotificationBuilder.build());
        showUploadProgress();
    }


    private void finishUpload(String message) {
        // Requires showUploadNotification to have run first, because the builder and manager are
        // set there. Progress of 100 out of 100 shows a full bar, and auto-cancel removes the
        // notice when it is tapped.
        uploadNotificationBuilder.setContentText(message)
                .setOngoing(false)
                .setAutoCancel(true)
                .setProgress(100, 100, false);
        uploadNotificationBuilder.setOngoing(false);
        notificationManager.notify(30000, uploadNotificationBuilder.build());
        dismissProgress();
        if (getActivity() != null) {
            ((TripodSensor) getActivity()).setActionComplete();
            getActivity().finish();
        }
    }

    private void enableShowTouches() {
        if (canToggleTouches) {
            setShowTouches(true);
        }
    }

    private void disableShowTouches() {
        if (canToggleTouches) {
            setShowTouches(false);
        }
    }

    private boolean isShowTouchesEnabled() {
        // A missing setting reads as the default 0, meaning off.
        return Settings.System.getInt(getActivity().getContentResolver(), showTouchesKey, 0) == 1;
    }

    private void setShowTouches(boolean enable) {
        boolean enabled = isShowTouchesEnabled();
        // Writes only when the current value differs, so repeated calls leave the setting
        // untouched.
        if (enabled != enable) {
            Settings.System.putInt(getActivity().getContentResolver(), showTouchesKey, enable ? 1 : 0);
        }
    }

    private Bitmap createThumbnail(String filePath) {
        // MINI_KIND requests a small thumbnail of the video at filePath.
        return ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Images.Thumbnails.MINI_KIND);
    }

    private boolean checkWriteSettingsPermission() {
        boolean canWriteSettings = true;
        // Below Android M the permission counts as held, and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                // Returns false as soon as it asks. The answer later sets canToggleTouches in
                // onRequestPermissionsResult.
                canWriteSettings = false;
                requestPermissions(new String[]{Manifest.permission.WRITE_SETTINGS}, WRITE_SETTINGS_REQUEST);
            }
        }
        return canWriteSettings;
    }

    private boolean checkAudioPermission() {
        boolean canRecordAudio = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                canRecordAudio = false;
                if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            AUDIO_PERMISSION_REQUEST);

                }
            }
        }
        // False means a request is outstanding, and capture waits for its answer.
        return canRecordAudio;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only enable and disable calls made after this see the new value;
                // requestScreenCapture may already have run.
                canToggleTouches = true;
            } else {
                canToggleTouches = false;
            }
        } else if (requestCode == AUDIO_PERMISSION_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BLog.d(TAG, "REQUEST_WRITE_SETTINGS GRANTED");
                // Audio granted, so consent is requested now, continuing the start flow that
                // checkAudioPermission paused.
                requestScreenCapture();
            } else {
                Toast.makeText(getActivity(), "Audio Recording permission denied", Toast.LENGTH_SHORT).show();
                // Without audio the session is abandoned and the activity closes.
                getActivity().finish();
            }
        }
    }
}
