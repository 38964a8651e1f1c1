/*
 * Downloads one item's file from the app's site into MyApp.pathFiles in the background, then asks
 * TextActivity to load it from that path. The constructor picks the extension from the type (9
 * gives txt, any other value gives mp3) and builds the get.php URL from the item's id.
 * doInBackground streams the response to "<id>.<ext>" and deletes that file on any failure.
 * onPostExecute runs whether or not the download succeeded, so loadText receives the path in
 * either case.
 */
package net.gartavel.audio.util.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import net.gartavel.audio.MyApp;
import net.gartavel.audio.items.TextActivity;

public class DownloadItem extends AsyncTask<String, Integer, Integer> {

	private String extension = "mp3";
	private String downloadUrl = "";
	private String type = "7";
	private String itemId = "";

	public DownloadItem(int type, HashMap<String, String> currentItem) {
		if (type == 9)
			this.extension = "txt";
		this.type = String.valueOf(type);
		// currentItem needs an "id" entry. A missing one is concatenated as the text "null" into
		// both the URL and the file name.
		itemId = currentItem.get("id");
		this.downloadUrl = "https://"+ MyApp.siteUrl
				+ "/get.php?source=android&id=" + currentItem.get("id")
				+ "&ext=" + extension;
		Log.e("text=", downloadUrl);
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		try {
			URL url = new URL(downloadUrl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			// The content length is -1 when the server sends none. The percentage below divides by
			// it; for example, 512 bytes of a 2048-byte file report 25.
			int loadSize = conexion.getContentLength();

			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(MyApp.pathFiles + "/"
					+ itemId + "." + extension);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			// Reads up to 1024 bytes per pass and publishes total*100/loadSize. The product is
			// computed in long, so it does not overflow int for large files.
			while ((count = input.read(data)) != -1) {
				total += count;
				publishProgress((int) (total * 100 / loadSize));
				output.write(data, 0, count);
			}
			// A connection that breaks off can end the stream early without an error. With no
			// Content-Length, loadSize is -1 and this never matches.
			if (total < loadSize)
				throw new IOException("download ended early");

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			// A failed download leaves no partial file, so nothing is shown and the next opening
			// downloads it again.
			new File(MyApp.pathFiles + "/" + itemId + "." + extension).delete();
		}
		// Returns 0 whether or not the download succeeded.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Log.e("text=", "onPostExecute");
		TextActivity.loadText(MyApp.pathFiles + "/" + itemId + "." + extension);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.e("text=", "onPreExecute");
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Percentages are published, but this method only passes them to the superclass and
		// nothing here displays them.
		super.onProgressUpdate(values);
	}
}
