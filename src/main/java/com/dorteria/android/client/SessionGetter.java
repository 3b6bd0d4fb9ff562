/*
 * Gives a UI part access to the Session it works with.
 */
package com.dorteria.android.client;

import com.dorteria.android.client.session.Session;

public interface SessionGetter
{
	Session getSession();
}
