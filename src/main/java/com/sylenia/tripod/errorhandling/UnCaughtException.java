/*
 * Acts as a thread's uncaught-exception handler that reports a crash and then kills the process.
 * With a network connection, an AsyncTask first sends the user to the home screen. On its worker
 * thread it then turns the throwable's stack trace into a Crash object and POSTs it as JSON to the
 * crash URL, killing the process in a finally block whether or not the post succeeds. Without a
 * connection, the trace is logged and the process is killed at once. Debuggable builds log the
 * trace as well, and a separate looper thread shows a crash toast.
 */
package com.sylenia.tripod.errorhandling;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sylenia.tripod.R;
import com.sylenia.tripod.api.builder.TripodUrlBuilder;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.model.Crash;
import com.sylenia.tripod.utils.NetworkConnection;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * This class handles crashes occurring in your app.
 */

public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private final static String TAG = UnCaughtException.class.getSimpleName();

    /**
     * Used for the network check, package info, system services, starting the home activity and
     * building the Crash, so it must stay valid for as long as the handler is installed.
     */
    private Context context;

    public UnCaughtException(Context ctx) {
        context = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        //Check if there is connection
        if (NetworkConnection.isConnectedToNetwork(context)) {
            // The report is sent on an AsyncTask, so this method returns and goes on to the debug
            // log and toast while sending runs. The process ends in sendCrashReport's finally
            // block.
            new CrashReportTask().execute(throwable);
        } else {
            // With no connection nothing is sent. The trace goes to logcat under the exception's
            // class name as tag, and the process ends right here.
            Log.e(throwable.getClass().getName(), Log.getStackTraceString(throwable));
            throwable.printStackTrace();
            killApp();
        }
        // Also logged when the package flags mark the app debuggable, so debug builds see the
        // trace even when it was reported too.
        if (isDebuggable()) {
            Log.e(throwable.getClass().getName(), Log.getStackTraceString(throwable));
            throwable.printStackTrace();
        }

        //--------------------   display toast --------------//
        Thread thr = new Thread() {
            @Override
            public void run() {
                // Toast needs a thread with a Looper. This new thread prepares one and then loops
                // so the toast can be queued and shown.
                Looper.prepare();
                Toast.makeText(context, R.string.info_app_crashed, Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        };
        thr.start();
    }

    /**
     * send user crash report to your server
     *
     * @param params - required params to send to server
     */
    private void sendCrashReport(Crash params) {

        try {
            // A new client is built per report. The body is the Gson JSON of the Crash, marked as
            // UTF-8 JSON both in its content type and in the Content-Type header set as its
            // encoding.
            HttpClient httpClient = HttpClientBuilder.create().build();
            BLog.i(TAG, "crash Report URL :: " + TripodUrlBuilder.getSendCrashUrl());
            HttpPost httpPost = new HttpPost(TripodUrlBuilder.getSendCrashUrl());
            StringEntity requestBody = new StringEntity(new Gson().toJson(params));
            requestBody.setContentType("application/json;charset=UTF-8");
            requestBody.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
            httpPost.setEntity(requestBody);
            HttpResponse response = httpClient.execute(httpPost);

            // The response body is read only to log it; the status code is not checked.
            BLog.i(TAG, "Crash Report Response :: " + EntityUtils.toString(response.getEntity()));
        } catch (UnsupportedEncodingException e) {
            BLog.e(TAG, "sendingPost() :: " + e.toString());
        } catch (ClientProtocolException e) {
            BLog.e(TAG, "sendingPost() :: " + e.toString());
        } catch (IOException e) {
            BLog.e(TAG, "sendingPost() :: " + e.toString());
        } finally {
            // Runs after success or after any of the caught failures, so the process is killed
            // once sending ends either way.
            killApp();
        }
    }

    /**
     * prepares crash report to be sent to server
     *
     * @param throwable - app throwable error
     */
    private Crash buildCrashReport(Throwable throwable) {
        // Printing the stack trace into a StringWriter yields the full trace text, including
        // causes, as one string.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // The other Crash fields come from getCrashObj with the context; only the stack trace is
        // set here.
        Crash crash = new Crash().getCrashObj(context);
        crash.crashStackTrace = stacktrace;
        return crash;
    }

    // kill current application
    private void killApp() {
        // Asks the ActivityManager to kill this package's background processes, then kills the
        // current process by pid, which ends the app.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(context.getPackageName());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * ready System Home Screen
     */
    private void goHome() {
        // ACTION_MAIN with CATEGORY_HOME opens the launcher, moving the crashed app out of view
        // before the report is sent.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(startMain);
    }

    // check if developer enabled debugging
    private boolean isDebuggable() {
        boolean debuggable = false;
        // Reads FLAG_DEBUGGABLE from this package's ApplicationInfo. If the package lookup fails,
        // the result stays false.
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int flag = pinfo.applicationInfo.flags;
            if ((flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return debuggable;
    }

    //**************************** class send user crash report to server in Background ****************************//
    private class CrashReportTask extends AsyncTask<Throwable, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs before doInBackground, so the home screen opens before the report is built and
            // sent.
            goHome();
        }

        @Override
        protected Void doInBackground(Throwable... params) {
            //----- send crash report -----//
            sendCrashReport(buildCrashReport(params[0]));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
