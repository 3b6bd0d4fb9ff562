/*
 * Fragment that owns two RecyclerViews, a horizontal banner strip and the vertical game list, both
 * fed from one list of rows. loadData copies GeneralUtils.gameList into loadedItems and posts to
 * the main thread, where runQueuedTask splits out the banner rows and hands both lists to the
 * adapters. While resumed, the fragment listens to the session's torrent refreshes and posts UI
 * work when each one ends. askForPerms and handleActivityResult pair up through permsTorrentId:
 * the folder picker's answer keeps access to the chosen tree and restarts that torrent.
 */
package com.dorteria.android.client2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteria.android.client.OffThread;
import com.dorteria.android.client.SessionGetter;
import com.dorteria.android.client.activity.SessionActivity;
import com.dorteria.android.client.rpc.TorrentListRefreshingListener;
import com.dorteria.android.client.session.Session;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.gamebox.v3.android.seduce.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner row and the game list of GameListViewActivity. Rows come from GeneralUtils.gameList
 * and are merged with the session's torrents after each torrent list refresh.
 */
public class GameListFragment
	extends Fragment
	implements SessionGetter, TorrentListRefreshingListener
{
	public GameListAdapter adapter;

	public GameBannerAdapter bannerAdapter;

	/** The rows built by the last loadData, handed to the adapters by runQueuedTask. */
	public ArrayList<GameItemEntity> loadedItems = new ArrayList<>();

	/** The torrent whose folder permission was asked for last. */
	public long permsTorrentId = -1;

	public ActivityResultLauncher<Intent> folderPicker;

	public GameListFragment() {
		super(R.layout.fragment_game_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate because an activity result launcher must be registered before the
		// fragment is started; registering later throws.
		folderPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new GameListCallback(this, 0));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RecyclerView bannerList = view.findViewById(R.id.banner_list);
		// Horizontal and not reversed, for the banner strip.
		bannerList.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
		bannerAdapter = new GameBannerAdapter(requireActivity(), requireContext(), this);
		bannerList.setAdapter(bannerAdapter);
		RecyclerView gameList = view.findViewById(R.id.game_list);
		gameList.setLayoutManager(new LinearLayoutManager(requireContext()));
		adapter = new GameListAdapter(requireActivity(), requireContext(), this, null, new GameListCallback(this, 0));
		gameList.setAdapter(adapter);
		// view.post runs the task later from the view's message queue, after onViewCreated has
		// returned.
		view.post(new FragmentRunnable(this, 3));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Added in onResume and removed in onPause, so refreshes reach the fragment only while it
		// is resumed. Passing false queues no extra refresh now.
		getSession().torrent.addTorrentListRefreshingListener(this, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		getSession().torrent.removeListRefreshingListener(this);
	}

	@Override
	public Session getSession() {
		Activity activity = getActivity();
		// The host must be a SessionActivity, or the cast throws. The result is null while no
		// activity is attached.
		return activity == null ? null : ((SessionActivity) activity).session;
	}

	@Override
	public void rpcTorrentListRefreshingChanged(boolean isRefreshing) {
		Activity activity = getActivity();
		// Called on the session thread, so the UI work is posted. Only the end of a refresh
		// matters. The work is dropped when the fragment has no activity or the activity is
		// finishing.
		if (!isRefreshing && activity != null) {
			OffThread.runOnUIThread(activity, false, new GameListCallback(this, 2));
		}
	}

	@Override
	public void speedChanged(long downSpeed, long upSpeed) {
	}

	/**
	 * Builds the rows from GeneralUtils.gameList on the calling thread and hands them to the
	 * adapters on the main thread.
	 */
	public void loadData() {
		// A new list each time, so the adapters holding the previous list are not changed under
		// them.
		ArrayList<GameItemEntity> items = new ArrayList<>();
		List<GameItemEntity> games = GeneralUtils.gameList;
		// gameList may still be null, and then the game list becomes empty.
		if (games != null) {
			games.forEach(new AddItemConsumer(items));
		}
		loadedItems = items;
		// A main-thread Handler, so loadData itself may run on any thread.
		new Handler(Looper.getMainLooper()).post(new FragmentRunnable(this, 1));
	}

	public int dataItemCount() {
		// 0 until onViewCreated has made the adapter.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	public void askForPerms(long torrentId) {
		// Stored before launching, because the picker's answer arrives in a separate callback that
		// carries no torrent id.
		permsTorrentId = torrentId;
		folderPicker.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
	}

	public static void addItem(ArrayList<GameItemEntity> items, GameItemEntity item) {
		items.add(item);
	}

	/**
	 * Runs on the main thread. Banner rows also stay in the main list, so a banner game appears in
	 * both lists as the same objects.
	 */
	public static void runQueuedTask(GameListFragment fragment) {
		ArrayList<GameItemEntity> items = fragment.loadedItems;
		ArrayList<GameItemEntity> banners = new ArrayList<>();
		for (GameItemEntity item : items) {
			if (item.isBanner) {
				banners.add(item);
			}
		}
		fragment.bannerAdapter.setItems(banners);
		fragment.bannerAdapter.notifyDataSetChanged();
		fragment.adapter.setItems(items);
		fragment.adapter.refreshDisplayList();
	}

	public static void runDeferredTask(GameListFragment fragment) {
		fragment.loadData();
	}

	public static void runWithActivity(GameListFragment fragment, Activity activity) {
		fragment.adapter.refreshDisplayList();
	}

	/**
	 * The folder picker's answer: keeps access to the chosen folder and restarts the torrent that
	 * asked for it.
	 */
	public static void handleActivityResult(GameListFragment fragment, ActivityResult result) {
		// A cancelled picker returns no data. Each check below then ends quietly.
		Intent data = result.getData();
		Uri uri = data == null ? null : data.getData();
		Session session = fragment.getSession();
		if (result.getResultCode() != Activity.RESULT_OK || uri == null || session == null) {
			return;
		}
		// Persisting the grant keeps access to the tree after the process ends; without it, access
		// would end with the process.
		fragment.requireContext().getContentResolver().takePersistableUriPermission(uri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// The torrent from the last askForPerms call.
		long[] ids = new long[]{fragment.permsTorrentId};
		// The stop is queued before the start on the session thread, so the core runs them in that
		// order and restarts the torrent with the new access.
		session.torrent.stopTorrents(ids);
		session.torrent.startTorrents(ids, false);
	}
}
