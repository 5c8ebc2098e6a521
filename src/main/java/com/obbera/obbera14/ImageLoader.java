/*
 * Loads bitmaps into ImageViews by URL, showing a stub drawable while a background AsyncTask
 * fetches the image. Each request first checks an in-memory LRU cache keyed by URL. On a miss, the
 * task tries a file from FileCache, then downloads over a URLConnection, and stores the result in
 * the memory cache. A weak map records the last URL requested for each view, and the task checks
 * it before and after loading, so a recycled view never receives an older image from this task.
 */
package com.obbera.obbera14;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
	private Context context;
	/**
	 * The budget is counted in bytes through sizeOf, not in entries.
	 */
	private LruCache<String, Bitmap> memoryCache;
	private FileCache fileCache;
	/**
	 * Holds the latest URL requested per view. Weak keys let discarded views drop out, and
	 * synchronization covers the reads from the task's background thread.
	 */
	private Map<ImageView, String> imageViews;
	private Drawable mStubDrawable;

	public ImageLoader(Context context) {
		this.context = context;
		fileCache = new FileCache(this.context);
		imageViews = Collections
				.synchronizedMap(new WeakHashMap<ImageView, String>());
		init(this.context);
	}

	private void init(Context context) {
		// getMemoryClass is in megabytes, so a class of 64 gives 1024*1024*64/8 = 8,388,608 bytes,
		// about 8 MB of bitmaps.
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		mStubDrawable = context.getResources().getDrawable(
				R.drawable.blank_profilepicture);
	}

	public void displayImage(String url, ImageView imageView) {
		// This is recorded even for a null or empty URL. That leaves the view's current image
		// unchanged, but any pending task for this view then treats it as reused.
		imageViews.put(imageView, url);
		if (url != null && url.length() > 0) {
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageDrawable(mStubDrawable);
				new LoadBitmapTask(url, imageView).execute();
			}
		}
	}

	private Bitmap getBitmap(String url) {
		File f = fileCache.getFile(url);
		Bitmap b = null;
		// File exist on the disk
		if (f.exists()) {
			// A file that exists but fails to decode falls through to the network download below.
			b = decodeFile(f);
			if (b != null) return b;
		}
		// File not found on the disk
		try {
			Bitmap b1 = null;
			URL imageURL = new URL(url);
			URLConnection conn = imageURL.openConnection();
			InputStream input = conn.getInputStream();
			b1 = BitmapFactory.decodeStream(input);
			input.close();
			return b1;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// decode the file
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			FileInputStream stream = new FileInputStream(f);
			b = BitmapFactory.decodeStream(stream, null, null);
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	private boolean imageViewReused(PhotoToLoad photoToLoad) {
		String tag = imageViews.get(photoToLoad.imageView);
		if (tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	public class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {

		private PhotoToLoad mPhoto;

		private LoadBitmapTask(String url, ImageView imageView) {
			mPhoto = new PhotoToLoad(url, imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			// Skips the disk and network work when the view has already been given another URL.
			if (imageViewReused(mPhoto)) {
				return null;
			}
			Bitmap bmp = getBitmap(mPhoto.url);
			if (bmp == null) {
				return null;
			}
			memoryCache.put(mPhoto.url, bmp);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (imageViewReused(mPhoto)) {
				// the ImageView has been reused for another image, we skip this
				// display call
				return;
			}
			if (bmp != null) {
				mPhoto.imageView.setImageBitmap(bmp);
			} else {
				mPhoto.imageView.setImageDrawable(mStubDrawable);
			}
		}

	}

	private class PhotoToLoad {
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}
}
