/*
 * Application that, on creation, keeps the application context and one NetworkState built from it
 * in static fields. Code without a Context can then reach both.
 */
package com.dorteria.android.client;

import android.app.Application;
import android.content.Context;

import com.dorteria.android.util.NetworkState;

public class DorteRiaApp
	extends Application
{
	private static Context context;

	private static NetworkState networkState;

	public static Context getContext() {
		return context;
	}

	public static NetworkState getNetworkState() {
		return networkState;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		networkState = new NetworkState(context);
	}
}
