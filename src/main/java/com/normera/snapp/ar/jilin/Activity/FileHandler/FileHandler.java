package com.normera.snapp.ar.jilin.Activity.FileHandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileHandler {

	/**
	 * Decodes the image file downsampled by a power of two to about the given size.
	 */
	public static Bitmap createBitmapWithSampleSize(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This decode reads only the size; it allocates no pixels and returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while half the image would still cover the target both ways: 4000x3000 for
		// 1000x700 gives 4, decoding 1000x750. An unreadable file leaves outWidth at -1, so the
		// size stays 1 and the second decode returns null.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
