/*
 * Resolves a content Uri to a file path by querying its _data column. It gives null when the
 * provider returns no cursor, no row or no such column; try-with-resources closes the cursor in
 * every case.
 */
package com.dorteria.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PaulBurkeFileUtils
{
	/** The file system path of a content Uri, or null when it has none. */
	public static String getPath(Context context, Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"},
				null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("_data");
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		}
		return null;
	}
}
