package com.obvivio.joke.imageload;

import android.content.Context;

import com.obvivio.joke.App;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The picture files on disk: one file per url in App.getImageCacheDir, where DownloadService
 * writes them.
 */
public class FileCache {

	private static final long MAX_SD_IMAGE_SIZE = 50L * 1024 * 1024;

	public FileCache(Context context) {
	}

	public File getFile(String url) {
		return new File(App.getInstance().getImageCacheDir(url));
	}

	/**
	 * Deletes the oldest pictures (by lastModified) while the folder is over MAX_SD_IMAGE_SIZE.
	 */
	public static void checkSdImageSize(Context context) {
		File[] sFiles = new File(App.getInstance().getImageCacheDir(null)).listFiles();
		if (sFiles == null) {
			return;
		}
		long sTotal = 0;
		for (File sFile : sFiles) {
			sTotal += sFile.length();
		}
		if (sTotal <= MAX_SD_IMAGE_SIZE) {
			return;
		}
		Arrays.sort(sFiles, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		for (File sFile : sFiles) {
			if (sTotal <= MAX_SD_IMAGE_SIZE) {
				break;
			}
			long sLength = sFile.length();
			if (sFile.delete()) {
				sTotal -= sLength;
			}
		}
	}
}
