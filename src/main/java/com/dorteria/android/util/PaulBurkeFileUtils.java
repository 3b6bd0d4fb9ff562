package com.dorteria.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PaulBurkeFileUtils
{
	/** The file system path of a file or content Uri, or null when it has none. */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			try (Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"},
					null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("_data");
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
