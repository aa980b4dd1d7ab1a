/*
 * Shows pictures from URLs in ImageViews. DisplayImage tags the view with its URL and answers from
 * the in-memory cache when it can; otherwise it queues the request and starts the worker thread if
 * none is running. The worker takes jobs in order, downloads and decodes each one, caches it and
 * posts it to the activity's UI thread. stopThread interrupts the worker, and a later DisplayImage
 * starts a new one.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Downloads list pictures on one background thread, keeps them in memory and sets each on its
 * ImageView on the UI thread.
 */
public class ImageLoader {

	/**
	 * Keyed by URL and locked on itself, because the UI thread reads it while the worker writes
	 * it.
	 */
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private Thread loaderThread;

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		// The tag is set before anything else so that a download finishing after the view was
		// given another URL is not shown in it.
		imageView.setTag(url);
		synchronized (cache) {
			if (cache.containsKey(url)) {
				imageView.setImageBitmap(cache.get(url));
				return;
			}
		}
		synchronized (queue) {
			queue.add(new Object[] { url, activity, imageView });
			queue.notifyAll();
		}
		if (loaderThread == null) {
			loaderThread = new Thread() {
				public void run() {
					loadQueued();
				}
			};
			loaderThread.start();
		}
	}

	private void loadQueued() {
		try {
			while (true) {
				Object[] job;
				synchronized (queue) {
					while (queue.isEmpty()) {
						queue.wait();
					}
					job = queue.removeFirst();
				}
				final String url = (String) job[0];
				final ImageView imageView = (ImageView) job[2];
				final Bitmap bitmap = download(url);
				synchronized (cache) {
					cache.put(url, bitmap);
				}
				((Activity) job[1]).runOnUiThread(new Runnable() {
					public void run() {
						// The tag check runs on the UI thread, where the view's tag is changed, so
						// it sees the view's current URL.
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private Bitmap download(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void stopThread() {
		if (loaderThread != null) {
			loaderThread.interrupt();
			loaderThread = null;
		}
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
}
