package com.sylenia.tripod.storage;

import android.content.Context;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.utils.PrefManager;

import java.io.File;

/**
 * Uploads images and videos to S3 under the app's key:
 * &lt;app key&gt;/LEAP/photos/&lt;key&gt;.png and &lt;app key&gt;/LEAP/videos/&lt;key&gt;.mp4.
 */
public class StorageProvider {

    private final static String TAG = StorageProvider.class.getSimpleName();

    private Context context;
    private AmazonS3 s3Client;

    public StorageProvider(Context context) {
        this.context = context;
        this.s3Client = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        BBStorageConstants.getAWSAccessKey(), BBStorageConstants.getAWSSecretKey())))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        BBStorageConstants.getS3Endpoint(), BBStorageConstants.AWS_REGION))
                .withPathStyleAccessEnabled(true)
                .build();
    }

    /**
     * Uploads an image.
     *
     * @return the address of the stored image, or null if the upload failed
     */
    public String uploadFileToAws(File file, String key) {
        return upload(file, String.format("%s/LEAP/photos/%s.png", getAppKey(), key));
    }

    /**
     * Uploads a video.
     *
     * @return the address of the stored video, or null if the upload failed
     */
    public String uploadVideoFileToAws(File file, String key) {
        return upload(file, String.format("%s/LEAP/videos/%s.mp4", getAppKey(), key));
    }

    private String upload(File file, String objectKey) {
        try {
            s3Client.putObject(BBStorageConstants.getAWSBucket(), objectKey, file);
            return BBStorageConstants.getS3Endpoint() + BBStorageConstants.getAWSBucket() + "/" + objectKey;
        } catch (Exception e) {
            BLog.e(TAG, "upload() :: " + objectKey + " :: " + e.toString());
            return null;
        }
    }

    private String getAppKey() {
        return PrefManager.getString(context, "APP_KEY", "");
    }
}
