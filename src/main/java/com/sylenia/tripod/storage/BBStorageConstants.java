package com.sylenia.tripod.storage;

/**
 * Where the tool stores its images and videos (S3). The endpoint and the credentials are read
 * from system properties, so a run or a test can point the tool at another store.
 */
public class BBStorageConstants {

    private static final String AWS_BUCKET = "tripod-media";

    public static final String AWS_REGION = "us-west-2";

    private static final String S3_ENDPOINT = "https://s3-us-west-2.amazonaws.com/";

    public static String getAWSBucket() {
        return AWS_BUCKET;
    }

    /**
     * The S3 address, ending in "/"; the stored files' addresses are built on it.
     */
    public static String getS3Endpoint() {
        return System.getProperty("tripod.s3.endpoint", S3_ENDPOINT);
    }

    public static String getAWSAccessKey() {
        return System.getProperty("tripod.s3.accessKey", "tripod-access-key");
    }

    public static String getAWSSecretKey() {
        return System.getProperty("tripod.s3.secretKey", "tripod-secret-key");
    }
}
