/*
 * Identifies a profile by its ID only. Host and port are fixed, so every profile, core or not,
 * reaches the same local endpoint. getRequiredPermissions picks runtime permissions by the running
 * API level.
 */
package com.dorteria.android.client.session;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** The BitTorrent core, reached over Transmission RPC at localhost:9091. */
public class RemoteProfile
{
	private final String id;

	public RemoteProfile(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getHost() {
		return "localhost";
	}

	public int getPort() {
		return 9091;
	}

	/** Runtime permissions the app needs on this API level; the caller may change the list. */
	public List<String> getRequiredPermissions() {
		List<String> permissions = new ArrayList<>();
		// The notification permission exists only from API 33. Writing to shared storage needs the
		// runtime permission only below API 29.
		if (Build.VERSION.SDK_INT >= 33) {
			permissions.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		if (Build.VERSION.SDK_INT < 29) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return permissions;
	}
}
