/*
 * Base for the tool's API tasks, run as an AsyncTask, which can warn the user with a short toast
 * before the background work starts when the device has no connected network. Whether to warn is
 * fixed per task at construction, and the warning never cancels the task.
 */
package com.sylenia.tripod.api.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.common.api.data.DataResult;
import com.sylenia.tripod.R;
import com.sylenia.tripod.utils.NetworkConnection;

/**
 * Base of the API tasks: tells the user when there is no network, if asked to.
 */
public abstract class AbstractDataApiAsyncTask extends AsyncTask<AbstractDataRequest, Void, DataResult<?>> {

    /**
     * Used on the UI thread for both the network check and the toast; protected so subclasses can
     * reach it.
     */
    protected Context context;
    private boolean shouldToastWhenNoNetworkIsPresent;

    public AbstractDataApiAsyncTask(Context context, boolean shouldToastWhenNoNetworkIsPresent) {
        this.context = context;
        this.shouldToastWhenNoNetworkIsPresent = shouldToastWhenNoNetworkIsPresent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread, where a Toast may be shown; with warnings off the
        // network is not checked at all.
        if (shouldToastWhenNoNetworkIsPresent && !NetworkConnection.isConnectedToNetwork(context)) {
            Toast.makeText(context, R.string.tripod_message_no_internet_connection,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected DataResult<?> doInBackground(AbstractDataRequest... params) {
        return null;
    }
}
