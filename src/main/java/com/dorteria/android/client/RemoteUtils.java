/*
 * Keeps the one core RemoteProfile for the process. Its ID lives in the private "remote_profiles"
 * preferences under "core_profile_id", so the same ID survives restarts. Session and
 * SessionActivity find the core's session by this ID.
 */
package com.dorteria.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorteria.android.client.session.RemoteProfile;

import java.util.UUID;

public class RemoteUtils
{
	private static final String PREFS_NAME = "remote_profiles";

	private static final String KEY_CORE_PROFILE_ID = "core_profile_id";

	private static RemoteProfile coreProfile;

	/**
	 * The one profile for the core. Its ID is read from preferences, or made and stored there on
	 * first use; it is then kept for the life of the process.
	 */
	public static synchronized RemoteProfile getCoreProfile() {
		if (coreProfile == null) {
			SharedPreferences prefs = DorteRiaApp.getContext().getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			String id = prefs.getString(KEY_CORE_PROFILE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// apply writes asynchronously. The cached coreProfile serves every later call in
				// this process, so nothing waits on the write.
				prefs.edit().putString(KEY_CORE_PROFILE_ID, id).apply();
			}
			coreProfile = new RemoteProfile(id);
		}
		return coreProfile;
	}

	/**
	 * Returns the core profile and writes its ID to the preferences again, this time through the
	 * activity's context.
	 */
	public static RemoteProfile createCoreProfileAndSetPref(Activity activity) {
		RemoteProfile profile = getCoreProfile();
		activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(
				KEY_CORE_PROFILE_ID, profile.getID()).apply();
		return profile;
	}
}
