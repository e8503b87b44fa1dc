/*
 * Gathers a crash report snapshot: the time, the saved app key, the locale, the host app's name
 * and version, build properties, CPU ABIs, the data partition's total and free bytes, the carrier
 * name and the active network type. getCrashObj builds and returns a fresh Crash instead of
 * filling the instance it is called on, so any Crash works as a factory. A single StatFs over the
 * data directory is passed to both size helpers. crashStackTrace, crashPicture, message, level and
 * buildId are never set here, so callers must fill them.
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

public class Crash {

    public String crashTime;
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
    public String level;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Crash getCrashObj(Context context) {
        // The report is a new object, and the fields of this instance stay untouched.
        Crash report = new Crash();

        report.crashTime = getCurrentTime();
        // Reads the value stored under "APP_KEY", passing an empty string as the default.
        report.appKey = PrefManager.getString(context, "APP_KEY", "");
        report.locale = Locale.getDefault().toString();

        // application details
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);

            report.appVersion = packageInfo.versionName;
            // Concatenation turns the int version code into text, so 42 becomes "42".
            report.appVersionCode = "" + packageInfo.versionCode;
            report.packageName = packageInfo.packageName;
            report.appName = context.getApplicationInfo().loadLabel(packageManager).toString();
        } catch (Exception e) {
            // If the package lookup or the label load throws, the four app fields stay null and
            // the rest of the report is still filled.
            BLog.e("CustomExceptionHandler", "Error", e);
        }

        report.deviceModel = Build.MODEL;
        report.os = "ANDROID";
        report.osVersion = Build.VERSION.RELEASE;


        // android details
        report.board = Build.BOARD;
        report.brand = Build.BRAND;
        report.device = Build.DEVICE;
        report.host = Build.HOST;
        report.model = Build.MODEL;
        report.product = Build.PRODUCT;
        report.type = Build.TYPE;
        report.display = Build.DISPLAY;
        report.hardware = Build.HARDWARE;
        report.manufacturer = Build.MANUFACTURER;
        report.logger = Build.USER;

        // API 21 and newer list every supported ABI, for example "[arm64-v8a, armeabi-v7a]", while
        // older releases give only the single CPU_ABI string.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            report.cpu = Arrays.toString(Build.SUPPORTED_ABIS);
        } else {
            report.cpu = Build.CPU_ABI;
        }

        // One StatFs over the data directory supplies both size figures below.
        StatFs stat = getDataStatFs();

        report.totalInternalMemory = getTotalInternalMemorySize(stat);
        report.availableInternalMemory = getAvailableInternalMemorySize(stat);

        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();

        report.carrierName = carrierName;

        final ConnectivityManager conMan =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();

        // no active network when the device is offline
        if (info != null) {
            report.networkType = info.getTypeName();
        }

        return report;
    }


    private StatFs getDataStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /**
     * available bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getAvailableInternalMemorySize(StatFs stat) {
        long blockSize;
        long availableBlocks;

        // The long getters exist from API 18, and older devices use the int getters, whose values
        // are widened to long on assignment.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        // Both factors are long, so a large partition does not overflow int: 1,000,000 free blocks
        // of 4096 bytes give 4,096,000,000 bytes.
        long availableSize = availableBlocks * blockSize;

        return availableSize;
    }

    /**
     * total bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getTotalInternalMemorySize(StatFs stat) {

        long blockSize;
        long blockCount;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }

        // This is the same block arithmetic as the free-space helper, but with the total block
        // count, so it gives the partition size rather than the space left.
        long totalSize = blockCount * blockSize;

        return totalSize;
    }

    /**
     * e.g " 2016-08-08T16:32:14.075+03:00"
     */
    private String getCurrentTime() {
        // A new formatter is made on every call, so callers share no formatter state, and the
        // pattern's leading space makes every result begin with a space.
        return new SimpleDateFormat(" yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }
}
