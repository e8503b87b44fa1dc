/*
 * Uploads one image file named in the start intent to cloud storage, then posts its URL with a
 * summary and description as a crash report, and shows the progress in a status-bar notification.
 * onStartCommand stores the extras in fields and launches UploadImageTask. The task's onPreExecute
 * shows an indeterminate notification, doInBackground uploads the file, and onPostExecute either
 * hands the URL to sendImageCrash or reports failure. sendImageCrash runs a DataApiAsyncTask whose
 * result reaches resultHandler and then handleSubmitResult, which updates the notification,
 * deletes the local image only on success, and stops the service. updateNotification relies on
 * showUploadNotification having set the builder and manager first.
 */
package com.sylenia.tripod.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.common.api.data.DataResult;
import com.sylenia.tripod.R;
import com.sylenia.tripod.api.asynctasks.DataApiAsyncTask;
import com.sylenia.tripod.api.builder.TripodSendCrashBuilder;
import com.sylenia.tripod.api.request.BbSendCrashRequest;
import com.sylenia.tripod.api.result.CrashResult;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.model.ImageInfo;
import com.sylenia.tripod.storage.BBStorageConstants;
import com.sylenia.tripod.storage.StorageProvider;
import com.sylenia.tripod.utils.PrefManager;

import java.io.File;
import java.util.UUID;

/**
 * A service that handles an image upload.
 */
public class UploadImageService extends Service {

    private final static String TAG = UploadImageService.class.getSimpleName();

    /**
     * Built in showUploadNotification and reused by updateNotification, so the final status
     * replaces the same notification instead of adding a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    //Fields
    private String imagePath;
    /**
     * Copied from the start intent into the ImageInfo sent with the image URL; each new start
     * command replaces these values before the later steps read them.
     */
    private String summary;
    private String description;

    /**
     * Loaded once in onCreate, so the notification and error texts are resolved before any upload
     * starts.
     */
    private String submittingMessage;
    private String transmitTitle;
    private String submitCompleteMessage;
    private String submitErrorMessage;

    /**
     * Created while the service is constructed on the main thread, so its messages are handled
     * there; the cast assumes msg.obj holds a DataResult or is null, and null takes the failure
     * path of handleSubmitResult.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleSubmitResult((DataResult<CrashResult>) msg.obj);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Load localization strings
        submittingMessage = getString(R.string.tripod_message_submiting);
        transmitTitle = getString(R.string.tripod_title_picture_transmit);
        submitCompleteMessage = getString(R.string.tripod_message_submit_complete);
        submitErrorMessage = getString(R.string.tripod_error_submitting_picture);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A missing extras bundle throws here and is only logged, so no upload starts for that
            // command.
            imagePath = intent.getExtras().getString("imagePath");
            summary = intent.getExtras().getString("summary");
            description = intent.getExtras().getString("description");

            // A null or empty path skips the upload, and no notification is shown.
            if (imagePath != null && imagePath.length() > 0) {
                new UploadImageTask().execute();
            }
        } catch (Exception ex) {
            BLog.e(TAG, "Exception in onStartCommand :: " + ex.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Send an image with its meta data
     *
     * @param url the uploaded url for the image
     */
    private void sendImageCrash(String url) {
        // The URL returned by the storage upload, plus the stored summary and description, form
        // the payload; the request is tagged with the SEND_IMAGE type.
        ImageInfo imageInfo = new ImageInfo(getApplicationContext());
        imageInfo.imageUrl = url;
        imageInfo.summary = summary;
        imageInfo.message = description;

        BbSendCrashRequest crashRequest = new BbSendCrashRequest();
        crashRequest.context = getApplicationContext();
        crashRequest.imageInfo = imageInfo;
        crashRequest.requestDelegate = new TripodSendCrashBuilder();
        crashRequest.requestType = TripodSendCrashBuilder.TripodCrashRequestType.SEND_IMAGE;

        // resultHandler is passed in, so the API result reaches handleSubmitResult through a
        // message rather than a return value.
        DataApiAsyncTask apiAsyncTask = new DataApiAsyncTask(false, getApplicationContext(),
                resultHandler, null);
        apiAsyncTask.execute(new AbstractDataRequest[]{crashRequest});
    }

    /**
     * Process the submit result and update user on status
     *
     * @param dataResult result of the submit request
     */
    @SuppressWarnings("unchecked")
    private void handleSubmitResult(DataResult<CrashResult> dataResult) {
        // Success needs both a DataResult and a non-null entity; only then is the local image
        // deleted, otherwise the file stays and the user sees a toast plus the error notification.
        try {
            if (dataResult != null) {
                CrashResult result = dataResult.entity;
                if (result != null) {
                    // show it to the user
                    updateNotification(submitCompleteMessage);
                    deleteImageFile();
                } else {
                    BLog.i(TAG, "Sending  Failed...");
                    Toast.makeText(UploadImageService.this,
                            getString(R.string.tripod_error_submitting_picture),
                            Toast.LENGTH_SHORT).show();
                    updateNotification(submitErrorMessage);
                }
            } else {
                BLog.i(TAG, "Sending  Failed...");
                Toast.makeText(UploadImageService.this,
                        getString(R.string.tripod_error_submitting_picture),
                        Toast.LENGTH_SHORT).show();
                updateNotification(submitErrorMessage);
            }
            // The service stops after either outcome, since each start command carries a single
            // upload.
            stopSelf();
        } catch (Exception ex) {
            BLog.e(TAG, "Exception is processValidationResults ::" + ex.getMessage());
        }
    }

    /**
     * Delete the image file after it has been sent to S3
     */
    private void deleteImageFile() {
        // Called only after a confirmed submit, so a failed attempt keeps the image on disk.
        File file = new File(imagePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Construct and notify the user of upload progress in the notification bar
     */
    private void showUploadNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setContentTitle(transmitTitle)
                .setContentText(submittingMessage)
                .setOngoing(false)
                .setSmallIcon(R.drawable.backbone_send_bug_report);

        // A zero maximum with indeterminate set shows a moving bar, since no byte progress is
        // reported during the upload.
        notificationBuilder.setProgress(0, 0, true);
        // The fixed id 20000 is reused by updateNotification, so the final status overwrites this
        // entry.
        notificationManager.notify(20000, notificationBuilder.build());
    }

    /**
     * Update the status of upload to the user
     *
     * @param message new message describing the process
     */
    private void updateNotification(String message) {
        // A full bar of 100 out of 100 with auto-cancel marks the upload as finished, and tapping
        // the notification dismisses it.
        notificationBuilder.setContentText(message)
                .setOngoing(false)
                .setAutoCancel(true)
                .setProgress(100, 100, false);
        notificationBuilder.setOngoing(false);
        notificationManager.notify(20000, notificationBuilder.build());
    }

    /**
     * Get the key for the current app if no key is found use an empty string
     *
     * @return the key of the app
     */
    private String getAppKey() {
        return PrefManager.getString(getApplicationContext(), "APP_KEY", "");
    }

    /**
     * Upload a file to S3
     *
     * @param fileUri file to upload
     * @return a url to access the image
     */
    public String uploadFile(String fileUri) {
        // The file is read from the imagePath field set in onStartCommand; the key is a random
        // UUID followed by the current time in milliseconds, and the returned string is what
        // onPostExecute tests for emptiness.
        File file = new File(imagePath);
        StorageProvider storageProvider = new StorageProvider(getApplicationContext());
        String fileKey = UUID.randomUUID().toString() + System.currentTimeMillis();
        return storageProvider.uploadFileToAws(file, fileKey);
    }

    private String buildS3Url(String fileKey) {
        String format = "%s%s/%s/LEAP/photos/%s.png";
        return String.format(format, "https://s3-us-west-2.amazonaws.com/", BBStorageConstants
                .getAWSBucket(), getAppKey(), fileKey);
    }

    /**
     * Asynchronously upload image chosen to S3 service
     */
    private class UploadImageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the background upload, so the notification builder
            // exists before any later updateNotification call.
            showUploadNotification();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a worker thread; the returned URL is delivered to onPostExecute.
            return uploadFile(imagePath);
        }


        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            // A null or empty URL counts as a failed upload: the error notification is shown and
            // the service stops without sending any crash data.
            if (url != null && url.length() > 0) {
                sendImageCrash(url);
            } else {
                updateNotification(submitErrorMessage);
                stopSelf();
            }
        }
    }
}
