/*
 * Posts form parameters in the background and parses the response body as a JSON array.
 * doInBackground takes a path or full URL first and a "key=value&key=value" string second.
 * Relative paths are joined to MyApp.siteUrl and also receive device, account, language, platform
 * and version fields. Network errors yield null, and a body that is not a JSON array also yields
 * null after logging. The pre and post hooks are empty, so the parsed array is only available as
 * the task's result.
 */
package net.gartavel.audio.util.loader;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import net.gartavel.audio.MyApp;

import org.apache.http.HttpEntity;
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
import org.json.JSONArray;
import org.json.JSONException;

public class AsyncGetArray extends AsyncTask<String, Integer, JSONArray>

{

	/**
	 * Hashes the string's default-charset bytes with MD5 and returns 32 lowercase hex digits. Each
	 * byte yields its high nibble and then its low nibble, so 0x3f becomes "3f". Returns null if
	 * MD5 is unavailable.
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
	protected JSONArray doInBackground(String... srcArray)

	{

		// srcArray needs at least two elements; the second is split on & into key=value pieces.
		String[] postArr = srcArray[1].split("&");

		HttpClient httpclient = new DefaultHttpClient();

		String response = null;
		HttpResponse httpResponse;
		JSONArray jsonArray = null;

		try {
			HttpPost httppost;
			if (srcArray[0].subSequence(0, 4).equals("http")) {
				httppost = new HttpPost(srcArray[0]);
			} else {
				httppost = new HttpPost("https://" + MyApp.siteUrl
						+ srcArray[0]);
			}
			Log.v("asyncarr=", "url: https://" + MyApp.siteUrl + "/"
					+ srcArray[0]);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					postArr.length);

			// device and account parameters are only sent to the app's own site
			if (!srcArray[0].subSequence(0, 4).equals("http")) {
				nameValuePairs.add(new BasicNameValuePair("lang", "ru"));

				nameValuePairs.add(new BasicNameValuePair("man",
						Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("mod",
						Build.MODEL));
				nameValuePairs.add(new BasicNameValuePair("uid",
						MyApp.userCode));
				nameValuePairs
						.add(new BasicNameValuePair("sid", MyApp.userId));
				nameValuePairs.add(new BasicNameValuePair("pass",
						MyApp.userPass));
				nameValuePairs.add(new BasicNameValuePair("pla", "Android"));
				nameValuePairs.add(new BasicNameValuePair("v", MyApp.appVersion));
			}

			// Each piece is split on =, so "a=1" gives a and 1. A piece without =, or one like
			// "a=" with an empty value, is skipped. In "a=b=c" only "b" is kept as the value.
			// Values are sent as written, not URL-decoded.
			for (int i = 0; i < postArr.length; i++) {
				String[] currentParam = postArr[i].split("=");
				if (currentParam.length >= 2)
					nameValuePairs.add(new BasicNameValuePair(currentParam[0],
							currentParam[1]));
			}

			// UTF-8 encoding keeps non-ASCII values intact, as in AsyncSend.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			// The 3000 ms limits cover connecting and each wait for data. They are set on a second
			// client built here, and that client is the one that executes the request.
			HttpParams httpParameters = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);

			HttpConnectionParams.setSoTimeout(httpParameters, 3000);

			HttpClient client = new DefaultHttpClient(httpParameters);

			httpResponse = client.execute(httppost);

			HttpEntity resultEntity = httpResponse.getEntity();

			// UTF-8 is used only when the response declares no charset of its own.
			response = EntityUtils.toString(resultEntity, HTTP.UTF_8);

		} catch (ConnectTimeoutException cte) {

			Log.v("err0=", "" + cte);

			return null;

		} catch (ClientProtocolException cpe) {

			Log.v("err1=", "" + cpe);

			return null;

		} catch (IOException ioe) {

			Log.v("err2=", "" + ioe);

			return null;

		} catch (NullPointerException npe) {

			Log.v("NULLPOI=", "" + npe);

			return null;

		}

		try {

			// Reached only after a successful request. A body that is not a JSON array, such as an
			// object or an HTML error page, leaves jsonArray null.
			jsonArray = new JSONArray(response);

		} catch (JSONException jse) {

			Log.v("err=", "" + jse);

			jse.printStackTrace();

		}

		return jsonArray;

	}

	@Override
	protected void onPostExecute(JSONArray result)

	{

	}

	@Override
	protected void onPreExecute()

	{

	}

}
