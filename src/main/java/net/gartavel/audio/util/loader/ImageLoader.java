/*
 * Loads avatar images on one background thread and sets them on ImageViews on the main thread.
 * loadImage puts a request holding the activity, view and URL on inQueue. run takes each request,
 * downloads and decodes the bitmap, puts it on outQueue and posts setImage to the activity's UI
 * thread. setImage then takes the next finished item and sets it on its view. The constructor
 * starts the thread and stores the newest instance in the static self field.
 */
package net.gartavel.audio.util.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class ImageLoader implements Runnable {
	public static ImageLoader self;
	private Thread thread;
	/**
	 * Both queues are unbounded, so put never blocks. inQueue hands requests to the worker, and
	 * outQueue hands finished bitmaps back to setImage in the order they finished.
	 */
	private BlockingQueue<LoadingObject> inQueue = new LinkedBlockingQueue<ImageLoader.LoadingObject>();
	private BlockingQueue<LoadingObject> outQueue = new LinkedBlockingQueue<ImageLoader.LoadingObject>();

	public ImageLoader() {
		self = this;
		thread = new Thread(this);
		thread.start();
	}

	// creates a bitmap from the url
	private Bitmap getBitmapFromURL(String strURL) throws IOException {
		URL url = new URL(strURL);
		InputStream input = url.openStream();
		try {
			// decodeStream returns null for data it cannot decode, and that null is later set on
			// the view, which clears its image.
			return BitmapFactory.decodeStream(input);
		} finally {
			input.close();
		}
	}
	
	// sets the next loaded image on its view; runs on the main thread
	private Runnable setImage = new Runnable() {
		@Override
		public void run() {
			try {
				// Each posted run takes exactly one item. Because a run is posted once per item
				// put on outQueue, every finished item is applied in first-in, first-out order.
				LoadingObject loadingObject = outQueue.take();
				if (loadingObject.imageView != null)
					loadingObject.imageView
							.setImageBitmap(loadingObject.preparedBitmap);
			} catch (Exception e) {
				Log.e("ImageLoader", e.getMessage(), e);
			}
		}
	};

	// queues an avatar for loading by the background thread
	public void loadImage(Activity activity, ImageView imageView, String id) {
		LoadingObject loadingObject = new LoadingObject();
		loadingObject.activity = activity;
		loadingObject.imageView = imageView;
		// The random r value makes each request URL distinct, so a repeated id is fetched again
		// rather than reused.
		loadingObject.url = "http://avatars.example/udata/user_avatar/" + id
				+ "_128.jpg?r=" + Math.random();
		try {
			inQueue.put(loadingObject);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run() {
		while (thread.isAlive()) {
			try {
				LoadingObject loadingObject = inQueue.take(); // blocks until
																// an item is
																// queued
				loadingObject.preparedBitmap = getBitmapFromURL(loadingObject.url);
				outQueue.put(loadingObject);
				loadingObject.activity.runOnUiThread(setImage); // views may only be touched on the UI thread
			} catch (Exception e) {
				// A failed download is logged and skipped. Nothing reaches outQueue, so its view
				// keeps its current image.
				Log.e("ImageLoader", e.getMessage(), e);
			}
		}
	}

	private class LoadingObject {
		private Activity activity;
		private ImageView imageView;
		private Bitmap preparedBitmap;
		private String url;
	}
}
