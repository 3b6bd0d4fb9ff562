/*
 * Told on the session thread, with its own copy, after new settings were sent to the core.
 */
package com.dorteria.android.client.session;

public interface SessionSettingsChangedListener
{
	void sessionSettingsChanged(SessionSettings sessionSettings);
}
