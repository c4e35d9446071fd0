/*
 * Static helpers for a chosen picture: one turns its Uri into a file path, and the other scales a
 * bitmap to an exact size.
 */
package com.app.streetparking;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class GenerateImageFromDeviceService {

	// The file path behind a picked photo: a file Uri's own path, a content Uri's MediaStore data column.
	public static String getPath(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String path = null;
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only the first row is read. A null cursor, or one with no rows, leaves the
					// path null.
					path = cursor.getString(0);
				}
				cursor.close();
			}
			return path;
		}
		return uri.getPath();
	}

	/**
	 * Height comes before width here but after it in createScaledBitmap. The size is exact, so a
	 * 160 by 120 bitmap asked for at 80 by 80 is squashed rather than kept in proportion;
	 * filtering is on.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
