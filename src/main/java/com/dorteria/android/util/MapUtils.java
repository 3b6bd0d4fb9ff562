/*
 * Typed getters that tolerate nulls: a null map, a missing key or a value of the wrong type gives
 * the caller's default.
 */
package com.dorteria.android.util;

import java.util.List;
import java.util.Map;

/** Typed reads from maps of JSON values; numbers may be Integer, Long or Double. */
public class MapUtils
{
	public static String getMapString(Map<?, ?> map, String key, String def) {
		Object o = value(map, key);
		// Any non-null value is turned into text, so a number 12 gives "12".
		return o == null ? def : o.toString();
	}

	public static int getMapInt(Map<?, ?> map, String key, int def) {
		Object o = value(map, key);
		// Narrows through Number.intValue, so a Double 2.7 gives 2.
		return o instanceof Number ? ((Number) o).intValue() : def;
	}

	public static long getMapLong(Map<?, ?> map, String key, long def) {
		Object o = value(map, key);
		return o instanceof Number ? ((Number) o).longValue() : def;
	}

	public static float getMapFloat(Map<?, ?> map, String key, float def) {
		Object o = value(map, key);
		return o instanceof Number ? ((Number) o).floatValue() : def;
	}

	public static boolean getMapBoolean(Map<?, ?> map, String key, boolean def) {
		Object o = value(map, key);
		// Only a real Boolean counts; the string "true" gives def.
		return o instanceof Boolean ? (Boolean) o : def;
	}

	public static List<?> getMapList(Map<?, ?> map, String key, List<?> def) {
		Object o = value(map, key);
		return o instanceof List ? (List<?>) o : def;
	}

	private static Object value(Map<?, ?> map, String key) {
		return map == null ? null : map.get(key);
	}
}
