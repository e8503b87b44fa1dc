/*
 * Samples the device model, the manufacturer, the OS version, and total and free bytes of both the
 * data partition and primary external storage. All of these are field initializers, so each new
 * DeviceDetails reads the storage figures once, at construction, in the order the fields are
 * declared. Every size helper picks the long StatFs getters on API 18 and newer and the int
 * getters before that, then multiplies block size by a block count.
 */
package com.sylenia.tripod.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * a container for device details
 */
public class DeviceDetails {
    /**
     * Build values and storage sizes are fixed when the object is created and are not refreshed
     * later.
     */
    public String deviceModel = Build.MODEL;
    public String manufacture = Build.MANUFACTURER;
    public long totalMemory = getTotalDataSize();
    public long availableMemory = getAvailableDataSize();
    public long totalSpace = getTotalExternalSpace();
    public long availableSpace = getAvailableExternalSpace();
    public String OS = "Android";
    public String osVersion = Build.VERSION.RELEASE;


    private StatFs getDataStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /**
     * available bytes on user's device
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getAvailableDataSize() {
        // Each data-partition helper makes its own StatFs, so the total and free figures come from
        // separate reads.
        StatFs stat = getDataStatFs();
        long blockSize;
        long availableBlocks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        long availableSize = availableBlocks * blockSize;

        return availableSize;
    }

    /**
     * total bytes on user's device
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getTotalDataSize() {
        StatFs stat = getDataStatFs();

        long blockSize;
        long blockCount;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }

        long totalSize = blockCount * blockSize;

        return totalSize;
    }

    /**
     * available space on external device
     *
     * @return available space in bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getAvailableExternalSpace() {

        // External figures are measured at the primary external storage directory's absolute path,
        // not at the data partition.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long totalSize;
        long blockSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalSize = stat.getBlockCountLong() * blockSize;
        } else {
            blockSize = stat.getBlockSize();
            totalSize = stat.getBlockCount() * blockSize;
        }

        return blockSize * stat.getAvailableBlocks();
    }

    /**
     * total space on external device
     *
     * @return total space in bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getTotalExternalSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize;
        long blockCount;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }

        // For example, 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes, which fits because
        // blockSize is a long.
        return blockSize * blockCount;
    }

}
