package com.sylenia.tripod.api.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.common.api.data.DataResult;

public class DataApiAsyncTask extends AbstractDataApiAsyncTask {

	private Handler handler;
	private ProgressDialog progressDialog;

	public DataApiAsyncTask(boolean shouldToastWhenNoNetworkIsPresent,
			Context context, Handler handle, ProgressDialog progressDialog) {
		super(context, shouldToastWhenNoNetworkIsPresent);
		this.handler = handle;
		this.progressDialog = progressDialog;

	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialog != null)
			progressDialog.show();
	}

	/**
	 * Executes the first request through its delegate in the background.
	 * 
	 * @param params
	 *            Contains the parameters required to perform any operations
	 *            over the API.
	 * @return DataResult indicating the result of a particular request. The
	 *         result might be an error code, a request payload or a status
	 *         based on the request.
	 */

	@Override
	protected DataResult<?> doInBackground(final AbstractDataRequest... params) {
		super.doInBackground(params);
		if (null != params && null != params[0]) {
			return params[0].requestDelegate.execute(params[0]);
		}
		return null;
	}

	/**
	 * 
	 * When the execution is complete, this method is invoked on the UI thread.
	 * 
	 * @param result
	 *            DataResult instance contains the result of the current async
	 *            task.
	 */
	@Override
	protected void onPostExecute(final DataResult<?> result) {
		super.onPostExecute(result);

		// send message to handler to send data to the UI thread
		sendResultToHandler(result);
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
		} catch (Exception e) {
			Log.i("Exception", "onPostExecute");
		}

	}

	/**
	 * Indicates that a result is obtained as the operation is completed.
	 * Invokes sendMessage method for handler used by the UI thread to properly
	 * receive the outcome of the operation.
	 * 
	 * @param result
	 *            DataResult instance contains the result of the current async
	 *            task.
	 */
	private void sendResultToHandler(DataResult<?> result) {
		if (null != handler) {
			Message message = Message.obtain();
			message.obj = result;
			handler.sendMessage(message);
		}

	}
}
