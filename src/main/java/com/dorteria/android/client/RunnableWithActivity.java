/*
 * Work that receives the activity it runs for, as OffThread passes it.
 */
package com.dorteria.android.client;

import android.app.Activity;

public interface RunnableWithActivity<T extends Activity>
{
	void run(T activity);
}
