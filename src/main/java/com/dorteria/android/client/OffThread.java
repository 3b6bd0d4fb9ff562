/*
 * Posts work to an activity's UI thread and drops it when the activity is finishing, unless the
 * caller allows that.
 */
package com.dorteria.android.client;

import android.app.Activity;

public class OffThread
{
	/**
	 * Runs r on the activity's UI thread (at once when already on it). Skipped when the activity
	 * is finishing and allowFinishing is false.
	 */
	public static void runOnUIThread(Activity activity, boolean allowFinishing, Runnable r) {
		if (!allowFinishing && activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(r);
	}

	public static <T extends Activity> void runOnUIThread(T activity, boolean allowFinishing,
			RunnableWithActivity<T> r) {
		// Wraps r so that it receives the same activity it was posted for.
		runOnUIThread(activity, allowFinishing, (Runnable) () -> r.run(activity));
	}
}
