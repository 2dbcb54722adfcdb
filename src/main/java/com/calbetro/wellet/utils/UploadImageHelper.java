package com.calbetro.wellet.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calbetro.wellet.common.WelletApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where a camera picture is written, and the file behind a picked image.
 */
public class UploadImageHelper {

	/** A new file for a camera picture (callers pass type 1, an image). */
	public static Uri getOutputMediaFileUri(int type) {
		File dir = WelletApplication.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
		return Uri.fromFile(new File(dir, "IMG_" + stamp + ".jpg"));
	}

	/** The file path of a file or media content uri, or null when it has none. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
