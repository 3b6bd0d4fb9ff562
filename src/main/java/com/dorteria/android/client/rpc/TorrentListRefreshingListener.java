/*
 * Told when a torrent list refresh starts and ends, and given the summed speeds.
 */
package com.dorteria.android.client.rpc;

public interface TorrentListRefreshingListener
{
	void rpcTorrentListRefreshingChanged(boolean isRefreshing);

	void speedChanged(long downSpeed, long upSpeed);
}
