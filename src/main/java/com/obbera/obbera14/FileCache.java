/*
 * Maps a url to a file in the app's cache folder, without creating the file or checking that it
 * exists.
 */
package com.obbera.obbera14;

import android.content.Context;

import java.io.File;

public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
	}

	// The file for an url is named by the url's hash in the app's cache folder.
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
