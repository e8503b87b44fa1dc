/*
 * Uploads a video file named in the start intent, plus a generated thumbnail, to cloud storage,
 * then posts both URLs with a summary and description as a crash report while a status-bar
 * notification tracks progress. onStartCommand stores the extras and calls uploadVideoIfConnected,
 * which shows the notification and starts UploadVideoTask only when a network connection exists.
 * The task's worker thread runs uploadVideoAndThumbnail. That method either hands the URLs to
 * sendVideoCrash or sends an empty message to resultHandler. Results and failures reach
 * handleSubmitResult on the handler's thread, which updates the notification, deletes the local
 * files only on success, and stops the service.
 */
package com.sylenia.tripod.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.common.api.data.DataResult;
import com.sylenia.tripod.R;
import com.sylenia.tripod.api.asynctasks.DataApiAsyncTask;
import com.sylenia.tripod.api.builder.TripodSendCrashBuilder;
import com.sylenia.tripod.api.request.BbSendCrashRequest;
import com.sylenia.tripod.api.result.CrashResult;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.model.VideoInfo;
import com.sylenia.tripod.storage.StorageProvider;
import com.sylenia.tripod.utils.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Upload a video to S3 via a service
 */
public class UploadVideoService extends Service {
    private final static String TAG = UploadVideoService.class.getSimpleName();

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set from the intent path and deleted after a successful submit; thumbnailFile stays null
     * unless saveThumbnail produced a file.
     */
    private File videoFile;
    private File thumbnailFile;

    //Fields
    private String summary;
    private String description;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null path makes the File constructor throw; like missing extras, this is only
            // logged, so nothing is uploaded.
            String path = intent.getExtras().getString("filepath");
            videoFile = new File(path);

            summary = intent.getExtras().getString("summary");
            description = intent.getExtras().getString("description");

            uploadVideoIfConnected();
        } catch (Exception ex) {
            BLog.e(TAG, "Exception in onStartCommand :: " + ex.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void onHandleSubmitImage() {
        uploadVideoAndThumbnail();
    }

    private void uploadVideoIfConnected() {
        // Without a connection the user gets a toast and the service stops at once, before any
        // notification or task is created.
        if (NetworkConnection.isConnectedToNetwork(getApplication().getApplicationContext())) {
            showUploadNotification();

            new UploadVideoTask().execute();
        } else {
            Toast.makeText(UploadVideoService.this, getString(R.string
                    .tripod_message_no_internet_connection), Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }

    /**
     * Set up the notification for upload progress
     */
    private void showUploadNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setContentTitle("Uploading Video")
                .setContentText("Upload in progress")
                .setOngoing(false)
                .setSmallIcon(R.drawable.backbone_send_bug_report);

        notificationBuilder.setProgress(0, 0, true);
        // Id 30000 is shared with updateNotification, so the result replaces this progress entry;
        // the bar is indeterminate because no progress is reported.
        notificationManager.notify(30000, notificationBuilder
                .build());
    }

    /**
     * Built with the service on the main thread. It receives the API result, and sendVideoCrash
     * also uses it to post the API task's start. An empty message carries a null obj, which
     * handleSubmitResult treats as failure.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleSubmitResult((DataResult<CrashResult>) msg.obj);
        }
    };


    /**
     * Send the metadata of the video for processing
     *
     * @param videoUrl     url of the video on S3
     * @param thumbnailUrl url for the thumbnail of the video on S3
     */
    private void sendVideoCrash(String videoUrl, String thumbnailUrl) {
        // The payload combines both storage URLs with the stored texts; thumbnailUrl may be null
        // when no thumbnail could be made.
        VideoInfo videoInfo = new VideoInfo(getApplicationContext());
        videoInfo.videoUrl = videoUrl;
        videoInfo.summary = summary;
        videoInfo.message = description;
        videoInfo.videoThumbnailUrl = thumbnailUrl;

        final BbSendCrashRequest crashRequest = new BbSendCrashRequest();
        crashRequest.context = getApplicationContext();
        crashRequest.videoInfo = videoInfo;
        crashRequest.requestDelegate = new TripodSendCrashBuilder();
        crashRequest.requestType = TripodSendCrashBuilder.TripodCrashRequestType.SEND_VIDEO;

        final DataApiAsyncTask apiAsyncTask = new DataApiAsyncTask(false, getApplicationContext(),
                resultHandler, null);
        // Called on the upload's worker thread; an AsyncTask must be started on the main thread.
        resultHandler.post(new Runnable() {
            @Override
            public void run() {
                apiAsyncTask.execute(new AbstractDataRequest[]{crashRequest});
            }
        });
    }

    /**
     * Process the submit result and update user on status
     *
     * @param dataResult result of the submit request
     */
    @SuppressWarnings("unchecked")
    private void handleSubmitResult(DataResult<CrashResult> dataResult) {
        try {
            // Success requires a non-null DataResult with a non-null entity; only then are the
            // video and thumbnail files removed, so on failure both stay on disk.
            if (dataResult != null) {
                CrashResult result = dataResult.entity;
                if (result != null) {
                    //show it to the user
                    updateNotification("Upload Successful");
                    // Delete temp video file
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }

                    // Delete thumbnail file
                    if (thumbnailFile != null && thumbnailFile.exists()) {
                        thumbnailFile.delete();
                    }
                } else {
                    updateNotification("Upload Failed");
                    Toast.makeText(UploadVideoService.this, getApplicationContext().getString(R
                            .string.tripod_error_submitting_picture), Toast.LENGTH_SHORT).show();
                }
            } else {
                updateNotification("Upload Failed");
                Toast.makeText(UploadVideoService.this, getApplicationContext().getString(R
                        .string.tripod_error_submitting_picture), Toast.LENGTH_SHORT).show();
            }
            // Stops the service after success or failure, ending the single upload that each start
            // command launches.
            stopSelf();
        } catch (Exception ex) {
            BLog.e(TAG, "Exception is processValidationResults ::" + ex.getMessage());
        }
    }

    private Bitmap createVideoThumbnail(String filePath) {
        // MINI_KIND requests a small frame taken from the video; the result can be null, which
        // saveThumbnail handles.
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails
                .MINI_KIND);
    }

    private File saveThumbnail(Bitmap thumbnail, String thumbFile) {
        if (thumbnail == null) {
            return null; // no frame to make a thumbnail from: the video goes without one
        }
        // Thumbnails go under the app's external files directory in Tripod/Images, named by the
        // key passed in, e.g. thumb_ followed by the video key.
        String outputPath = getApplicationContext().getExternalFilesDir(null)
                .getAbsolutePath();

        File dir = new File(outputPath, String.format("%s/%s", "Tripod",
                "Images"));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File imageFile = new File(dir, thumbFile);

        try {
            // Errors while creating or writing the file are only logged, and the method still
            // returns imageFile afterwards.
            imageFile.createNewFile();
        } catch (Exception e) {
            BLog.e("Error", e.getLocalizedMessage());
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bitmap is encoded to JPEG at quality 100 in memory first, then written to the file
        // in one call.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            BLog.e("Error", e.getLocalizedMessage());
        }

        // Stored in the field so handleSubmitResult can delete the thumbnail after a successful
        // submit.
        thumbnailFile = imageFile;
        return imageFile;
    }

    private void uploadVideoAndThumbnail() {
        StorageProvider storageProvider = new StorageProvider(UploadVideoService.this);

        // The thumbnail key is the video key with a thumb_ prefix, so both stored objects share
        // one random UUID plus millisecond suffix; e.g. a video key K gives thumb_K.
        String videoFileKey = UUID.randomUUID().toString() + System.currentTimeMillis();
        String thumbFileKey = "thumb_" + videoFileKey;

        if (videoFile.exists()) {
            // Runs on UploadVideoTask's worker thread; an empty URL means the video upload failed
            // and the crash report is skipped.
            String videoUrl = storageProvider.uploadVideoFileToAws(videoFile, videoFileKey);
            if (TextUtils.isEmpty(videoUrl)) {
                resultHandler.sendEmptyMessage(0); // no result: reported as failed
                return;
            }

            // The thumbnail is built only after the video upload succeeds; if it cannot be made,
            // the crash is still sent with a null thumbnail URL.
            File thumbFile = saveThumbnail(createVideoThumbnail(videoFile.getAbsolutePath()),
                    thumbFileKey);

            String thumbUrl = thumbFile == null ? null : storageProvider.uploadFileToAws(thumbFile, thumbFileKey);
            sendVideoCrash(videoUrl, thumbUrl);
        } else {
            // A missing video file is reported the same way as a failed upload.
            resultHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Update the user on upload progress
     *
     * @param message the message that describes the progress of the upload
     */
    private void updateNotification(String message) {
        // Requires showUploadNotification to have run, which uploadVideoIfConnected does before
        // starting the task; the full bar and auto-cancel mark the upload as finished.
        notificationBuilder.setContentText(message)
                .setOngoing(false)
                .setAutoCancel(true)
                .setProgress(100, 100, false);
        notificationBuilder.setOngoing(false);

        notificationManager.notify(30000, notificationBuilder
                .build());
    }

    /**
     * Asynchronously upload video to S3
     */
    private class UploadVideoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // All reporting goes through resultHandler, so onPostExecute has nothing to do and the
            // task returns no value.
            uploadVideoAndThumbnail();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
