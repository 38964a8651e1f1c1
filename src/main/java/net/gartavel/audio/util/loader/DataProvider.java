/*
 * Runs a JSON request off the main thread and hands the result or the error back to a DataCustomer
 * on the main thread, showing a transparent loading dialog in the meantime. sendRequest stores the
 * request name, builds a RequestExecutors.JSONExecutor and starts a new Loader. The Loader shows
 * the dialog before executing, then dismisses it and calls onResponse with the result and the
 * request name, or onException with the error. Cancelling the dialog cancels the running Loader.
 */
package net.gartavel.audio.util.loader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import net.gartavel.audio.R;

public class DataProvider {

	/**
	 * An exception thrown by onResponse is caught and passed to onException. A cancelled Loader
	 * calls neither method, because AsyncTask runs onCancelled instead of onPostExecute.
	 */
	public interface DataCustomer {
		public void onResponse(Object response, String urlCode) throws Exception;

		public void onException(Exception e);
	}

	private final DataCustomer dataCustomer;
	private Dialog progressDialog;
	private Context context;
	private Loader loader;
	/**
	 * Read in onPreExecute, so it must be set before sendRequest to hide the dialog for that
	 * request.
	 */
	public boolean showProgressDialog = true;
	public String request;

	public DataProvider(Context context, DataCustomer dataCustomer) {
		this.dataCustomer = dataCustomer;
		this.context = context;
		this.progressDialog = new Dialog(context);
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		this.progressDialog.setContentView(R.layout.loading_data);
		this.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						loader.cancel(true);
					}
				});
	}

	public void sendRequest(String request, String[][] getParams) {
		Log.w("http", request + " ? " + getParams);
		this.request = request;
		loader = new Loader();
		loader.execute(new RequestExecutors.JSONExecutor(request,  getParams));
	}

	private class Loader extends
	AsyncTask<RequestExecutors.BaseExecutor, Void, Object> {

		private Exception raisedException = null;
		// The request this loader runs, kept apart from the field that a later sendRequest changes.
		private final String urlCode = request;

		@Override
		protected Object doInBackground(RequestExecutors.BaseExecutor... params) {
			try {

				// Only the first executor is run. Any exception it throws is kept and reported
				// later on the main thread instead of escaping the worker.
				return params[0].execute();

			} catch (Exception e) {
				raisedException = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ignored) {
			} finally {
				// The dialog is used once. Clearing it here means later requests through this
				// DataProvider run without a dialog.
				progressDialog = null;
			}

			if (raisedException == null) {
				try {
					dataCustomer.onResponse(result, urlCode);
				} catch (Exception e) {
					dataCustomer.onException(e);
				}
			} else {
				dataCustomer.onException(raisedException);
			}
		}

		@Override
		protected void onPreExecute() {
			if (showProgressDialog) {
				try {
					if (progressDialog != null)
						progressDialog.show();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
