/*
 * Queues every torrent command on the owning Session's executor and follows it with a refresh, so
 * the list shows the change soon after. refresh fetches all torrents, builds a new array keyed by
 * id and publishes it through a volatile field. It tells the refreshing listeners when it starts
 * and ends, and passes on the summed speeds. UI readers take the current array without locking.
 */
package com.dorteria.android.client.session;

import android.app.Activity;

import androidx.collection.LongSparseArray;

import com.dorteria.android.client.rpc.TorrentListRefreshingListener;
import com.dorteria.android.util.MapUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The torrent part of a Session: commands and the torrent list, kept by torrent id. */
public class SessionTorrents
{
	private final Session session;

	private final List<TorrentListRefreshingListener> refreshingListeners = new CopyOnWriteArrayList<>();

	/** Replaced whole by each refresh, never changed in place. */
	private volatile LongSparseArray<Map<?, ?>> list = new LongSparseArray<>();

	SessionTorrents(Session session) {
		this.session = session;
	}

	public LongSparseArray<Map<?, ?>> getListAsSparseArray() {
		return list;
	}

	/**
	 * fireNow queues an extra refresh on the session thread, so the listener need not wait up to 2
	 * seconds for the scheduled one.
	 */
	public void addTorrentListRefreshingListener(TorrentListRefreshingListener l, boolean fireNow) {
		if (!refreshingListeners.contains(l)) {
			refreshingListeners.add(l);
		}
		if (fireNow) {
			session.executor.execute(this::refresh);
		}
	}

	public void removeListRefreshingListener(TorrentListRefreshingListener l) {
		refreshingListeners.remove(l);
	}

	/** Opens a magnet link, bare info hash, URL or path in the core. */
	public void openTorrent(Activity activity, String url, String downloadDir) {
		// Returns at once. The add and the refresh after it run later, in queue order.
		runThenRefresh(() -> session.rpc.addTorrent(url, downloadDir));
	}

	public void startTorrents(long[] ids, boolean forceStart) {
		runThenRefresh(() -> session.rpc.startTorrents(ids, forceStart));
	}

	public void stopTorrents(long[] ids) {
		runThenRefresh(() -> session.rpc.stopTorrents(ids));
	}

	public void startAllTorrents() {
		runThenRefresh(() -> session.rpc.startTorrents(null, false));
	}

	public void stopAllTorrents() {
		runThenRefresh(() -> session.rpc.stopTorrents(null));
	}

	private interface RpcCall
	{
		void call() throws Exception;
	}

	/**
	 * A failing command is only logged. The refresh still runs, so listeners see the core's
	 * current state.
	 */
	private void runThenRefresh(RpcCall call) {
		session.executor.execute(() -> {
			try {
				call.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
			refresh();
		});
	}

	/** Runs on the session's thread; never throws, so the periodic refresh keeps going. */
	void refresh() {
		// Before connect finishes there is no list to fetch, so refreshes queued early just
		// return.
		if (!session.isReadyForUI()) {
			return;
		}
		try {
			for (TorrentListRefreshingListener l : refreshingListeners) {
				l.rpcTorrentListRefreshingChanged(true);
			}
			try {
				LongSparseArray<Map<?, ?>> newList = new LongSparseArray<>();
				long down = 0, up = 0;
				for (Map<String, Object> map : session.rpc.getTorrents()) {
					// A torrent without an id is stored under -1. When an id appears twice, the
					// later map wins.
					newList.put(MapUtils.getMapLong(map, "id", -1), map);
					// The speeds are sums of the per-torrent rates. For example, download rates of
					// 300 and 200 bytes per second give 500.
					down += MapUtils.getMapLong(map, "rateDownload", 0);
					up += MapUtils.getMapLong(map, "rateUpload", 0);
				}
				// Published only after a full fetch. If the fetch fails, the previous list stays.
				list = newList;
				for (TorrentListRefreshingListener l : refreshingListeners) {
					l.speedChanged(down, up);
				}
			} finally {
				// The finally block makes sure listeners always see the refresh end, even when
				// getTorrents throws.
				for (TorrentListRefreshingListener l : refreshingListeners) {
					l.rpcTorrentListRefreshingChanged(false);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
