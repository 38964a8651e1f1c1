/*
 * Sends a form POST to a named script on the app's own site in the background and returns the raw
 * response text. doInBackground takes a script name, to which ".php" is appended, and an optional
 * "key=value&..." string. After the caller's pairs it adds bundle id, device, account, platform,
 * version and language fields. Failures are reported in-band: the result is then a marker string
 * such as "TIMEOUT" or "Exception" rather than a reply, so a caller must compare strings to tell
 * them apart. With no arguments the result is null.
 */
package net.gartavel.audio.util.loader;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import net.gartavel.audio.MyApp;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AsyncSend extends AsyncTask<String, Void, String> {

	ProgressDialog mProgressDialog;

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits, two per
	 * byte with the high nibble first, or null when MD5 is unavailable.
	 */
	private String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			int size = messageDigest.length;
			StringBuilder h = new StringBuilder(size << 1);
			for (int i = 0; i < size; i++) {
				h.append(Character.forDigit((messageDigest[i] & 0xF0) >> 4, 16));
				h.append(Character.forDigit(messageDigest[i] & 0xF, 16));
			}
			return h.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected String doInBackground(String... srcArr) {

		if (srcArr.length > 0) {
			Log.e("sync", "http=" + srcArr[0]);
			String[] postArr = null;
			if (srcArr.length > 1) {
				postArr = srcArr[1].split("&");
			}

			HttpClient httpclient = new DefaultHttpClient();
			Log.e("http", "https://" + MyApp.siteUrl + "/" + srcArr[0] + ".php");

			try {
				HttpPost httppost = new HttpPost("https://" + MyApp.siteUrl
						+ "/" + srcArr[0] + ".php");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						postArr.length);

				// Splitting follows the same rules as AsyncGetArray. A piece with no = or with an
				// empty value is skipped, and only the text between the first and second = becomes
				// the value.
				for (int i = 0; i < postArr.length; i++) {
					String[] currentParam = postArr[i].split("=");
					if (currentParam.length >= 2) {
						nameValuePairs.add(new BasicNameValuePair(
								currentParam[0], currentParam[1]));
						Log.e("sync", "1=" + currentParam[0] + " 2="
								+ currentParam[1]);
					}
				}
				// These fields come after the caller's pairs. A caller key with the same name,
				// such as lang, is therefore sent twice, with the caller's value first.
				nameValuePairs.add(new BasicNameValuePair("bundleid", "net.gartavel.audio"));
				nameValuePairs.add(new BasicNameValuePair("ven",
						Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("mod",
						Build.PRODUCT));
				nameValuePairs
						.add(new BasicNameValuePair("uid", MyApp.userCode));
				nameValuePairs.add(new BasicNameValuePair("sid", MyApp.userId));
				nameValuePairs.add(new BasicNameValuePair("pass",
						MyApp.userPass));
				nameValuePairs.add(new BasicNameValuePair("pla", "Android"));
				nameValuePairs.add(new BasicNameValuePair("v", MyApp.appVersion));
				nameValuePairs.add(new BasicNameValuePair("lang", "ru"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				// 3000 ms bounds both connecting and each read. Only connect timeouts get the
				// "TIMEOUT" marker.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 3000);
				HttpClient client = new DefaultHttpClient(httpParameters);

				HttpResponse response = client.execute(httppost);

				String jsonResp = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);

				Log.e("sync", "httpresp=" + jsonResp);
				return jsonResp;

			} catch (ConnectTimeoutException cte) {
				Log.e("TIMEOUT=", cte.toString());
				cte.printStackTrace();
				return "TIMEOUT";
			} catch (NullPointerException npe) {
				Log.e("RUNEXCEPTION=", npe.toString());
				npe.printStackTrace();
				return "NullPointerException";
			} catch (ClientProtocolException cpe) {
				Log.e("ClientProtocolExc=", cpe.toString());
				cpe.printStackTrace();
				return "ClientProtocolException";
			} catch (Exception ex) {
				Log.e("Exception=", ex.toString());
				ex.printStackTrace();
				return "Exception";
			}
		} else
			return null;

	}

	protected void onPostExecute(Void result)

	{

	}

	@Override
	protected void onPreExecute()

	{

	}

}
