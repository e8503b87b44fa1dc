/*
 * Base record for a media report that pairs report metadata with a snapshot of the host app and
 * the device. The Context constructor stamps reportedTime, reads the saved app key and the locale,
 * looks up the app's name and version, copies build properties and CPU ABIs, measures the data
 * partition through getStatFs and the two size helpers, and records the carrier and network type.
 * The no-argument constructor leaves every field null or zero. The helpers are protected, so
 * subclasses can replace how the time and the storage figures are obtained.
 */
package com.sylenia.tripod.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.utils.PrefManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * a container for media details
 */
public class MediaInfo {

    /**
     * Report metadata such as id, reportId, reportedBy, summary, details and status is never set
     * by either constructor, so callers must fill it.
     */
    public String id;
    public String reportId;
    public String reportedBy;
    public String reportedTime;
    public String summary;
    public String details;
    public String status;


    /**
     * crashStackTrace, buildId, crashPicture and message are also left unset here.
     */
    public String crashStackTrace;
    public String appName;
    public String appVersion;
    public String appVersionCode;
    public String appKey;
    public String packageName;

    public String deviceModel;
    public String os;
    public String osVersion;

    public String buildId;
    public String board;
    public String brand;
    public String device;
    public String host;
    public String model;
    public String product;
    public String type;
    public String display;
    public String hardware;
    public String manufacturer;
    public String logger;
    public String cpu;
    public long totalInternalMemory;
    public long availableInternalMemory;
    public String carrierName;
    public String networkType;
    public String locale;
    public String crashPicture;
    public String message;

    /**
     * level is an int and stays 0 unless a caller sets it.
     */
    public int level;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaInfo(Context context) {
        // Because the constructor calls the overridable getCurrentTime, getStatFs and size
        // helpers, a subclass override runs before that subclass's own field initializers.
        this.reportedTime = getCurrentTime();
        // Reads the value stored under "APP_KEY", passing an empty string as the default.
        this.appKey = PrefManager.getString(context, "APP_KEY", "");
        this.locale = Locale.getDefault().toString();

        // application details
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);

            this.appVersion = packageInfo.versionName;
            this.appVersionCode = "" + packageInfo.versionCode;
            this.packageName = packageInfo.packageName;
            this.appName = context.getApplicationInfo().loadLabel(packageManager).toString();
        } catch (Exception e) {
            // If the package lookup or the label load throws, the app name, version, version code
            // and package stay null, while the device and network fields are still filled.
            BLog.e("CustomExceptionHandler", "Error", e);
        }

        this.deviceModel = Build.MODEL;
        this.os = "ANDROID";
        this.osVersion = Build.VERSION.RELEASE;


        // android details
        this.board = Build.BOARD;
        this.brand = Build.BRAND;
        this.device = Build.DEVICE;
        this.host = Build.HOST;
        this.model = Build.MODEL;
        this.product = Build.PRODUCT;
        this.type = Build.TYPE;
        this.display = Build.DISPLAY;
        this.hardware = Build.HARDWARE;
        this.manufacturer = Build.MANUFACTURER;
        this.logger = Build.USER;

        // API 21 and newer list every supported ABI as text such as "[arm64-v8a, armeabi-v7a]",
        // while older releases give only CPU_ABI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.cpu = Arrays.toString(Build.SUPPORTED_ABIS);
        } else {
            this.cpu = Build.CPU_ABI;
        }

        // One StatFs instance is shared by the total and the free-space calculation.
        StatFs stat = getStatFs();

        this.totalInternalMemory = getTotalInternalMemorySize(stat);
        this.availableInternalMemory = getAvailableInternalMemorySize(stat);

        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();

        this.carrierName = carrierName;

        final ConnectivityManager conMan =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();

        // no active network when the device is offline
        if (info != null) {
            this.networkType = info.getTypeName();
        }
    }

    /**
     * Leaves every field at its default, with no time, app or device data.
     */
    public MediaInfo(){

    }

    /**
     * This is the data directory's file system, so the figures describe internal storage.
     */
    protected StatFs getStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /**
     * available bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected long getAvailableInternalMemorySize(StatFs stat) {
        long blockSize;
        long availableBlocks;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        // Block counts and sizes are held as long, so 1,000,000 free blocks of 4096 bytes give
        // 4,096,000,000 bytes without int overflow.
        long availableSize = availableBlocks * blockSize;

        return availableSize;
    }

    /**
     * total bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected long getTotalInternalMemorySize(StatFs stat) {

        long blockSize;
        long blockCount;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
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
     * e.g " 2016-08-08T16:32:14.075+03:00"
     */
    protected String getCurrentTime() {
        // A fresh formatter is made on each call, and the leading space in the pattern makes every
        // timestamp begin with a space.
        return new SimpleDateFormat(" yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

}
