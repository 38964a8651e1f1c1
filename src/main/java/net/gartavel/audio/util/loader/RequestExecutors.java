/*
 * Sends form-encoded POST requests to the configured site and returns the reply as text or as
 * parsed JSON. HTTPExecutor builds the body from fixed device and user fields followed by the
 * caller's pairs. It posts the body through one HTTP client that every executor shares and decodes
 * the reply as UTF-8. JSONExecutor parses that text, choosing an object or an array by the first
 * JSON value. Callers create one executor per request and call execute, which blocks while the
 * network call runs.
 */
package net.gartavel.audio.util.loader;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import net.gartavel.audio.MyApp;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Groups the executor variants under one abstract contract, so callers can hold any of them as a
 * BaseExecutor.
 */
public class RequestExecutors {
	
	/**
	 * Makes no request: it only logs and returns null, so it can be used where an executor is
	 * required without touching the network.
	 */
	public static class TestExecutor extends BaseExecutor {
		
		public Object execute() throws Exception {
			Log.d("api2cart", "TestExecutor.execute()");
			return null;
		}

	}
	
	public static class HTTPExecutor extends BaseExecutor {
		/**
		 * Set when the instance is created, so a later change to MyApp.siteUrl affects only
		 * executors built after it.
		 */
		private final String httpBase = "https://" + MyApp.siteUrl + "/"; 
		private String request;
		private List<NameValuePair> parameters;
		private DefaultHttpClient httpClient;
		
		/**
		 * Each inner array is read as {name, value}. A null array adds only the fixed fields, and
		 * the fixed fields always come first in the body.
		 */
		public HTTPExecutor(String requestString, String[][] parameters) {
			this.request = httpBase + requestString;
			this.parameters = new ArrayList<NameValuePair>();

			try {
				this.parameters.add(new BasicNameValuePair("lang", "ru"));
				this.parameters.add(new BasicNameValuePair("man", android.os.Build.MANUFACTURER));
				this.parameters.add(new BasicNameValuePair("mod", android.os.Build.MODEL));
				this.parameters.add(new BasicNameValuePair("uid", MyApp.userCode));
				this.parameters.add(new BasicNameValuePair("sid", MyApp.userId));
				this.parameters.add(new BasicNameValuePair("pass", MyApp.userPass));
				this.parameters.add(new BasicNameValuePair("pla", "Android"));
				this.parameters.add(new BasicNameValuePair("v", MyApp.appVersion));
				if (parameters != null) {
					for (String[] parBody : parameters) {
						this.parameters.add(new BasicNameValuePair(parBody[0], parBody[1]));
					}
				}
			} catch (NullPointerException e) {
				// A NullPointerException while filling the list is only logged, so the request is
				// still sent with the pairs added before it.
				e.printStackTrace();
			}
			// Every executor gets the same client from the factory, so connections are pooled
			// across requests.
			httpClient = HttpClientFactory.getThreadSafeClient();
		}

		public Object execute() throws Exception {
			return httpToString();
		}

		protected byte[] httpToByteArray() throws Exception {
			HttpPost httpPost = new HttpPost(request);	
			// The form body is encoded as UTF-8, and httpToString decodes the response as UTF-8
			// whatever charset the server declares.
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			// The whole response body is read into memory before it is returned.
			return EntityUtils.toByteArray(response.getEntity());
		}
		
		protected String httpToString() throws Exception {
			return new String(httpToByteArray(), HTTP.UTF_8);
		}
		
		private String md5(String in) {
		    MessageDigest digest;
		    try {
		        digest = MessageDigest.getInstance("MD5");
		        digest.reset();
		        digest.update(in.getBytes());
		        byte[] hash = digest.digest();
		        
		        final int l = hash.length;
		        final StringBuilder sb = new StringBuilder(l << 1);
		        for (int i = 0; i < l; i++) {
		        	sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
		        	sb.append(Character.forDigit((hash[i] & 0x0f), 16));
		        }
		        
		        return sb.toString();
		    } catch (NoSuchAlgorithmException e) {
		        e.printStackTrace();
		    }
		    return null;
		}
	}
	
	public static class JSONExecutor extends HTTPExecutor {
		
		public JSONExecutor(String requestString, String[][] parameters) {
			super(requestString, parameters);
		}
				
		public Object execute() throws Exception {
			String resultString = (String) super.execute();
			JSONObject resultJson = null;
			
			try {
				// nextValue reads only the first JSON value to learn its type, and the full string
				// is then parsed again as that type. "[1,2]" returns a JSONArray, while a
				// top-level number such as "42" matches neither branch and ends in null.
				Object json = new JSONTokener(resultString).nextValue();
				if (json instanceof JSONObject) {
					resultJson = new JSONObject(resultString);
					Log.d("Executor", "result object: " + resultJson.toString());
					return resultJson;
				} else if (json instanceof JSONArray) {
					JSONArray resultJsonArray = new JSONArray(resultString);
					Log.d("Executor", "result array: " + resultJsonArray.toString());
					return resultJsonArray;	
				}
			} catch (JSONException e) {
				// When tokenizing fails, the text is parsed once more as an object, and null is
				// returned if that also fails.
				e.printStackTrace();
				try {
					resultJson = new JSONObject(resultString);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return resultJson;
			} catch (NullPointerException e) {
				// A NullPointerException or OutOfMemoryError during parsing is logged and the
				// method returns null.
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
				
			return null;
		}

	}
	
	private static class HttpClientFactory {
		private static DefaultHttpClient client;
		
		/**
		 * Synchronized so that concurrent first calls create a single client, which is then kept
		 * in the static field and reused.
		 */
		public static synchronized DefaultHttpClient getThreadSafeClient() {
			if (client != null) {
				return client;
			} else {
				// A plain client is built first only to borrow its default parameters and scheme
				// registry for the thread-safe connection manager of the client that replaces it.
				client = new DefaultHttpClient();
				ClientConnectionManager mgr = client.getConnectionManager();
		        HttpParams params = client.getParams();
				
		        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		        return client;
			}
		}
	}
	
	public static class JSONExecutorException extends Exception {
		/**
		 * Numeric code carried beside the message, for whoever catches the exception.
		 */
		public final int code;
		public JSONExecutorException(String string, int code) {
			super(string);
			this.code = code;
		}
	}
	
	public abstract static class BaseExecutor {
		
		/**
		 * Runs the request and returns its result, whose type depends on the subclass: null, a
		 * String, a JSONObject or a JSONArray.
		 */
		public abstract Object execute() throws Exception; 
		
	}

}
