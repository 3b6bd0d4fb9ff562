/*
 * Formats byte counts for display with 1024-based units.
 */
package com.dorteria.util;

import java.util.Locale;

public class DisplayFormatters
{
	private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};

	/** 1024-based: "512 B", "1.5 MiB". */
	public static String formatByteCountToKiBEtc(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		double value = bytes;
		int unit = 0;
		// 1536 is divided once to 1.5 and prints "1.5 KiB". The units stop at TiB, so 1024 TiB
		// prints "1024.0 TiB". Locale.US keeps the decimal point a dot.
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
	}

	public static String formatByteCountToKiBEtcPerSec(long bytes) {
		return formatByteCountToKiBEtc(bytes) + "/s";
	}
}
