/*
 * Hosts the game list screen once a session exists. It watches connectivity to toggle an offline
 * banner and fetches init data whenever the list is empty. onCreate hides the action bar and sets
 * the static isActive flag. onCreateWithSession builds the layout, registers the connectivity
 * receiver and posts the online startup half a second later. onShowActivity and onHideActivity add
 * and remove the network, settings and refresh listeners in matching pairs, onDestroy unregisters
 * the receiver, and menu items add, start or stop torrents through the session.
 */
package com.dorteria.android.client2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.dorteria.android.client.DorteRiaApp;
import com.dorteria.android.client.OffThread;
import com.dorteria.android.client.activity.SessionActivity;
import com.dorteria.android.client.dialog.DialogFragmentMetaSearch;
import com.dorteria.android.client.dialog.DialogFragmentOpenTorrent;
import com.dorteria.android.client.rpc.TorrentListRefreshingListener;
import com.dorteria.android.client.rpc.TransmissionRPC;
import com.dorteria.android.client.session.RemoteProfile;
import com.dorteria.android.client.session.SessionListener;
import com.dorteria.android.client.session.SessionSettingsChangedListener;
import com.dorteria.android.client2.utils.HttpUtil;
import com.dorteria.android.client2.utils.UpdateManager;
import com.dorteria.android.util.NetworkState;
import com.dorteria.android.widget.ViewByWatchConnectivity;
import com.gamebox.v3.android.seduce.R;

public class GameListViewActivity
	extends SessionActivity
	implements SessionSettingsChangedListener, SessionListener, NetworkState.NetworkStateListener,TorrentListRefreshingListener

{
	private static final String TAG = "GameListViewActivity";
	/**
	 * Offline banner, shown when offline and gone when online. It is assigned in
	 * onCreateWithSession before the receiver is registered, because handleConnectivityReceive
	 * dereferences it.
	 */
	public ViewByWatchConnectivity watchConnectivityView;
	/**
	 * Created lazily in registerConnectivityReceiver. Reset to null on unregister so a second
	 * unregister call does nothing.
	 */
	public GameListViewActivity.ConnectivityReceiver mConnectivityReceiver;


	@Override
	public void onlineStateChanged(boolean isOnline, boolean isOnlineOnPrevious) {
		log(TAG, "onlineStateChanged: isOnline: " + isOnline);

	}

	/**
	 * The filter built in registerConnectivityReceiver adds only CONNECTIVITY_ACTION, so the Wi-Fi
	 * branches run only if other actions reach this receiver.
	 */
	public class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent) {

			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				handleConnectivityReceive();
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
				// signal strength changes are ignored
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				handleConnectivityReceive();

			}
		}
	}

	public void registerConnectivityReceiver(){
		// Any exception from registration is swallowed, and the screen then simply gets no
		// connectivity updates.
		try {
			// Reuses an existing instance so unregisterConnectivityReceiver removes the same object
			// that was registered.
			if(null == mConnectivityReceiver ){
				mConnectivityReceiver = new ConnectivityReceiver();
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			this.registerReceiver(mConnectivityReceiver,filter);
		} catch (Exception e) {

		}

	}

	public void handleConnectivityReceive(){
		if (NetworkState.isOnline(this)){
			watchConnectivityView.setVisibility(View.GONE);
			FragmentManager fragmentManager = getSupportFragmentManager();
			GameListFragment gameListFragment = (GameListFragment) fragmentManager.findFragmentById(R.id.frag_torrent_list);
			// Requests init data only while the list is empty, so regaining connectivity with
			// items already shown sends no request. A missing fragment also skips the request.
			if(gameListFragment != null && gameListFragment.dataItemCount() ==0 ){
				HttpUtil.RequestInitData(this, new GameListInitDataListener(this, gameListFragment));

			}
		}else {
			watchConnectivityView.setVisibility(View.VISIBLE);
		}

	}

	public void unregisterConnectivityReceiver(){
		try {
			if(null != mConnectivityReceiver ){
				this.unregisterReceiver( mConnectivityReceiver);
				// Clearing the field makes the next registerConnectivityReceiver call create a
				// fresh receiver.
				mConnectivityReceiver = null;
			}

		} catch (Exception e) {
		}

	}

	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing, so the activity and its session
		// stay alive.
		moveTaskToBack(true);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		preCreateFlag = true;
		super.onCreate(savedInstanceState);
		isActive = true;
	}

	@Override
	public void onCreateWithSession(Bundle savedInstanceState) {
		session.addSessionListener(this);
		setContentView(R.layout.activity_torrent_view2);

		setupActionBar();

		setSubtitle("");

		watchConnectivityView = findViewById(R.id.view_watch_conn);
		registerConnectivityReceiver();

		// Runs runOnlineStartup about 500 ms later on the looper of the thread calling
		// onCreateWithSession. If the device is offline then, nothing starts, and no retry is
		// scheduled here.
		new Handler().postDelayed(new ActivityRunnable(this, 0), 500);
	}

	private void setupActionBar() {
		Toolbar toolbar = findViewById(R.id.gameToolBar);
		if (toolbar == null) {
			return;
		}

		try {
			// A NullPointerException here is ignored, leaving the screen without the toolbar as
			// its action bar.
			setSupportActionBar(toolbar);
		} catch (NullPointerException npe) {
		}

	}

	private void setSubtitle(String string) {
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setSubtitle(string);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterConnectivityReceiver();
		isActive = false;
	}

	@Override
	public void onHideActivity() {
		super.onHideActivity();
		// Undoes onShowActivity: the active HTTP handler is cancelled and each listener added
		// there is removed, so a hidden screen gets no callbacks from these sources.
		HttpUtil.cancelActiveHandler();
		DorteRiaApp.getNetworkState().removeListener(this);
		session.removeSessionSettingsChangedListeners(this);
		session.torrent.removeListRefreshingListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}



	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

	}



	private void invalidateOptionsMenuHC() {
		// Action 1 of ActivityRunnable calls supportInvalidateOptionsMenu, and runOnUiThread puts
		// that call on the main thread whatever thread delivered the change.
		runOnUiThread(new ActivityRunnable(this, 1));
	}





	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (handleMenu(item.getItemId())) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}



	private boolean handleMenu(int itemId) {
		// While finishing, every item is reported as handled, so super never sees it.
		if (isFinishing()) {
			return true;
		}

		if (itemId == R.id.action_add_torrent) {
			// After the dialog opens, control falls through to return false, so
			// onOptionsItemSelected also passes this item to super.
			DialogFragmentOpenTorrent.openOpenTorrentDialog(
					getSupportFragmentManager(), getRemoteProfileID());
		} else if(itemId == R.id.action_start_all){
			session.torrent.startAllTorrents();
			return true;
		}else if(itemId == R.id.action_stop_all){
			session.torrent.stopAllTorrents();
			return true;
		}else {
			// Unknown ids return false and reach super.onOptionsItemSelected.
			return false;
		}

		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_game_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void sessionReadyForUI(TransmissionRPC rpc) {
		// GameListCallback with action 3 takes its default branch, which only logs the online
		// state through logSessionReady.
		OffThread.runOnUIThread(this, false, new GameListCallback(this, 3));
	}


	@Override
	public void speedChanged(long downSpeed, long upSpeed) {
	}


	@Override
	public void sessionSettingsChanged(com.dorteria.android.client.session.SessionSettings sessionSettings) {
		// Every settings change rebuilds the options menu through the UI-thread path.
		invalidateOptionsMenuHC();
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void startSearch(String initialQuery, boolean selectInitialQuery,
			Bundle appSearchData, boolean globalSearch) {
		// Every search request, global or not, opens the meta search dialog with the given query;
		// the other arguments are not used.
		showSearchDialog(initialQuery);
	}


	private void showSearchDialog(String initialQuery) {
		DialogFragmentMetaSearch.openOpenTorrentDialog(
				getSupportFragmentManager(), session.getRemoteProfile().getID(), initialQuery);
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the dialog with no initial query and reports the request as handled.
		showSearchDialog(null);
		return true;
	}

	/**
	 * Static, so it is shared by all instances: it turns true in onCreate and false in onDestroy,
	 * and destroying one of two instances clears it for both.
	 */
	public static boolean isActive = false;

	@Override
	public void onShowActivity() {
		super.onShowActivity();
		// Each registration here has a matching removal in onHideActivity.
		HttpUtil.launchActiveActionHandler();

		DorteRiaApp.getNetworkState().addListener(this);

		session.addSessionSettingsChangedListeners(this);

		session.torrent.addTorrentListRefreshingListener(this, true);

	}


	public static void logSessionReady(final GameListViewActivity activity, final GameListViewActivity uiActivity) {
		activity.log(TAG, "sessionReadyForUI: isOnline: " + DorteRiaApp.getNetworkState().isOnline());
	}

	public static void runOnlineStartup(GameListViewActivity activity) {
		// Skipped entirely when offline; neither the start action nor the update check is retried
		// from here.
		if (NetworkState.isOnline(activity)) {
			HttpUtil.launchStartAction();
			UpdateManager.CheckUpdate(activity);
		}
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		// Ignores the request when the lifecycle is below CREATED, such as after destruction,
		// because ActivityRunnable can deliver it late through runOnUiThread.
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
			return;
		}

		super.supportInvalidateOptionsMenu();
	}

	public static void launcher(AppCompatActivity activity,
			RemoteProfile remoteProfile) {
		Intent myIntent = new Intent(activity, GameListViewActivity.class);
		myIntent.putExtra("RemoteProfileID", remoteProfile.getID());
		// keeps only the URI permission grant flags
		myIntent.setFlags(myIntent.getFlags() & 0xc3);
		activity.startActivity(myIntent);
	}


	@Override
	public void rpcTorrentListRefreshingChanged(boolean isRefreshing) {

	}




}
