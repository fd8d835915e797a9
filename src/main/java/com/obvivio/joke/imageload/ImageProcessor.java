/*
 * Declares one step that takes a bitmap and returns a processed bitmap.
 */
package com.obvivio.joke.imageload;

import android.graphics.Bitmap;

public interface ImageProcessor {

	public Bitmap processImage(Bitmap bitmap);
}
