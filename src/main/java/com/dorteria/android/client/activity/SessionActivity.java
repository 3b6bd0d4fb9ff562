/*
 * Base activity that resolves the profile ID and looks up its Session before the subclass builds
 * anything, then calls onCreateWithSession. onResume and onPause map to the onShowActivity and
 * onHideActivity hooks, which subclasses may override.
 */
package com.dorteria.android.client.activity;

import android.os.Bundle;
import android.util.Log;

import com.dorteria.android.client.AppCompatActivityM;
import com.dorteria.android.client.RemoteUtils;
import com.dorteria.android.client.session.Session;

/**
 * An activity bound to the session of the profile named by the intent's "RemoteProfileID" extra,
 * or of the core profile when there is none.
 */
public abstract class SessionActivity
	extends AppCompatActivityM
{
	public Session session;

	public boolean preCreateFlag;

	private String remoteProfileID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remoteProfileID = getIntent().getStringExtra("RemoteProfileID");
		if (remoteProfileID == null) {
			remoteProfileID = RemoteUtils.getCoreProfile().getID();
		}
		// getSession always returns a Session and creates one on first use, so session is set
		// before onCreateWithSession runs.
		session = Session.getSession(remoteProfileID);
		onCreateWithSession(savedInstanceState);
	}

	public abstract void onCreateWithSession(Bundle savedInstanceState);

	@Override
	protected void onResume() {
		super.onResume();
		onShowActivity();
	}

	@Override
	protected void onPause() {
		// The hide hook runs before super.onPause. This mirrors onResume, where the show hook runs
		// after super.
		onHideActivity();
		super.onPause();
	}

	public void onShowActivity() {
	}

	public void onHideActivity() {
	}

	public String getRemoteProfileID() {
		return remoteProfileID;
	}

	public void log(String tag, String text) {
		Log.d(tag, text);
	}
}
