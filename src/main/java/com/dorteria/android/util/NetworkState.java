/*
 * Tracks whether the device has a connected active network and tells listeners when that changes.
 * The constructor reads the state once and registers a receiver for connectivity broadcasts. Each
 * broadcast reads the state again and calls every listener with the new and previous values, but
 * only when they differ. Repeated broadcasts with no change therefore notify no one.
 */
package com.dorteria.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches connectivity broadcasts and tells its listeners when the online state flips. */
public class NetworkState
{
	public interface NetworkStateListener
	{
		void onlineStateChanged(boolean isOnline, boolean isOnlineOnPrevious);
	}

	private final Context context;

	/**
	 * Copy-on-write, so a listener can add or remove listeners while it is being notified.
	 */
	private final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();

	private boolean online;

	public NetworkState(Context context) {
		// The receiver is registered on the application context and keeps a reference to it, not
		// to the context the caller passed in.
		this.context = context.getApplicationContext();
		online = isOnline(this.context);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent) {
				boolean before = online;
				online = isOnline(NetworkState.this.context);
				if (online != before) {
					for (NetworkStateListener l : listeners) {
						l.onlineStateChanged(online, before);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			// Context.RECEIVER_EXPORTED exists only from API level 33, hence the version check.
			this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			this.context.registerReceiver(receiver, filter);
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isOnline() {
		return isOnline(context);
	}

	public void addListener(NetworkStateListener l) {
		// A listener that is already present (by equals) is not added again, so it is called once
		// per change.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeListener(NetworkStateListener l) {
		listeners.remove(l);
	}
}
