/*
 * Reads torrent state from a torrent map as answered by torrent-get, using defaults for missing
 * keys.
 */
package com.dorteria.android.client;

import com.dorteria.android.client.session.Session;
import com.dorteria.android.util.MapUtils;

import java.util.Map;

public class TorrentUtils
{
	/** A magnet whose metadata has not fully arrived yet. */
	public static boolean isMagnetTorrent(Map<?, ?> map) {
		// The default of 1 means a map without the key counts as complete, so it is not taken for
		// a magnet.
		return MapUtils.getMapFloat(map, "metadataPercentComplete", 1f) < 1f;
	}

	/** Anything not stopped (status 0) can be stopped. */
	public static boolean canStop(Map<?, ?> map, Session session) {
		return MapUtils.getMapInt(map, "status", 0) != 0;
	}

	public static float getPercentDone(Map<?, ?> map) {
		// A fraction from 0 to 1; a missing key gives 0.
		return MapUtils.getMapFloat(map, "percentDone", 0f);
	}
}
