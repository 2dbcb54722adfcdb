package com.calbetro.wellet.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files at a reduced size.
 */
public class BitmapUtil {

	/** Decodes the file keeping one pixel in every scale; a scale below 1 keeps them all. */
	public static Bitmap decodeFileSize(File file, int scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, scale);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
