/*
 * Callback that asks the user to grant access for one torrent, named by its id.
 */
package com.dorteria.android.client;

public interface AuthRequestListener
{
	void askForAuth(long torrentId);
}
