/*
 * Tells whether a path string is a content Uri; null gives false.
 */
package com.dorteria.android.util;

public class FileUtils
{
	public static boolean isContentPath(String path) {
		return path != null && path.startsWith("content://");
	}
}
