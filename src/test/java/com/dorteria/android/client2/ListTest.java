/*
 * Drives the game list screen end to end. Each test stores a catalog, opens the list against the
 * core and the mock API, and then acts on rows, menus, dialogs and broadcasts. It then waits until
 * the UI, the database, the core's torrents or the recorded API calls reach the expected state.
 * Rows are found by their visible name text. Whichever of the four action buttons is visible
 * stands for the row's state.
 */
package com.dorteria.android.client2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteria.android.client.activity.IntentHandler;
import com.dorteria.android.client.rpc.TransmissionRPC;
import com.dorteria.android.client.session.Session;
import com.dorteria.android.client.session.SessionSettings;
import com.dorteria.android.client2.utils.ApiPtInitDataACK;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.gamebox.v3.android.seduce.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** Jobs 6 to 18 on the list screen. */
public class ListTest extends AppTest {
	/**
	 * Set by open; the activity that most tests act on.
	 */
	GameListViewActivity list;

	/** Stores the catalog as the splash does and opens the list. */
	GameListViewActivity open(String catalogJson) {
		ApiPtInitDataACK ack = store(catalogJson);
		// Loads the stored games and trackers for the list before it opens; without this the list
		// would not show the catalog just stored.
		IntentHandler.initializeGameListAndTrackerList();
		list = launchList();
		SessionSettings settings = list.session.getSessionSettingsClone();
		// The core's download dir is set to the test's dir so that completed APKs land where
		// downloadDir and tearDownApp look.
		settings.setDownloadDir(downloadDir().getAbsolutePath());
		list.session.updateSessionSettings(settings);
		// Returns only once the fragment holds as many items as the catalog has games.
		waitFor(() -> fragment(list).dataItemCount() == ack.games.size());
		return list;
	}

	GameItemViewHolder row(int gameId) {
		RecyclerView rv = fragment(list).getView().findViewById(R.id.game_list);
		// Only the RecyclerView's attached children are searched, so a row scrolled out of view
		// gives null. The match is on the name "Game N" that game() writes.
		for (int i = 0; i < rv.getChildCount(); i++) {
			GameItemViewHolder h = (GameItemViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
			if (("Game " + gameId).contentEquals(h.nameText.getText())) return h;
		}
		return null;
	}

	/** The one action button the row shows, or null. */
	View shown(int gameId) {
		return shown(row(gameId));
	}

	static View shown(GameItemViewHolder h) {
		// Checks download, stop, install and open in that order and returns the first one visible.
		for (View b : new View[]{h.downloadButton, h.stopButton, h.installButton, h.openButton})
			if (b.getVisibility() == View.VISIBLE) return b;
		return null;
	}

	void waitForButton(int gameId, View button) {
		// Compares by view id because rows are rebound and recycled; the button passed in may
		// belong to an older holder.
		waitFor(() -> row(gameId) != null && shown(gameId) == row(gameId).itemView.findViewById(button.getId()));
	}

	Session session() {
		return list.session;
	}

	/** Game 1's APK sits in the download dir and its torrent is opened: the row reaches Install. */
	GameItemViewHolder completedGame(String version) throws Exception {
		// The APK and its torrent are built directly in the download dir, so the core finds the
		// file complete and the row reaches Install without downloading.
		String hash = apkTorrent(downloadDir(), "com.example.done", "1.0");
		// The built APK is always version 1.0. The version argument only sets the catalog's
		// packageVersion, so "2.0" makes the catalog newer than the file.
		open(catalog(game(1, hash, "com.example.done", version)));
		session().torrent.openTorrent(list, new File(downloadDir(), "com.example.done.apk.torrent").getPath(), null);
		waitFor(() -> row(1) != null && shown(1) == row(1).installButton);
		return row(1);
	}

	/** Lets the requests already started reach the API. */
	static void settle() throws InterruptedException {
		// About half a second of real time with ten looper idles. It runs before asserting that a
		// count did not grow, so that a late request would already be counted.
		for (int i = 0; i < 10; i++, Thread.sleep(50)) idle();
	}

	static EditText editText(View view) {
		// Depth-first search that returns the first EditText in the view tree, or null.
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void listShowsEachGameAndTheBanners() throws Exception {
		open(catalog(game(1, randomHash(), "com.example.one", "1.0"), game(2, randomHash(), "com.example.two", "1.0")));
		GameItemViewHolder row = row(2);
		// Size 2048 shows as "2.0 KiB". Only game 1 has isBanner 1, so the banner adapter holds
		// just that game.
		assertEquals("Desc 2", row.descText.getText().toString());
		assertEquals("2.0 KiB", row.sizeText.getText().toString());
		assertEquals(row.downloadButton, shown(2));
		assertEquals("Download", row.downloadButton.getText().toString());
		assertEquals(1, fragment(list).bannerAdapter.getItemCount());
		assertEquals("Game 1", fragment(list).bannerAdapter.items.get(0).name);
	}

	@Test
	public void downloadOpensTheMagnetThenStopsAndContinues() throws Exception {
		String magnet = randomHash();
		String hash = apkTorrent(new File(downloadDir(), "elsewhere"), "com.example.two", "1.0");
		// With the APK deleted, the torrent has nothing on disk, so opening it later gives an
		// unfinished download instead of a complete one.
		new File(downloadDir(), "elsewhere/com.example.two.apk").delete();
		open(catalog(game(1, magnet, "com.example.one", "1.0"), game(2, hash, "com.example.two", "1.0")));
		// A bare hash is opened as a magnet. The core gets the torrent, the API gets one
		// /stat/gamedownclick, and the stored installStatus becomes 10.
		row(1).downloadButton.performClick();
		waitFor(() -> torrent(session(), magnet) != null);
		waitFor(() -> count("/stat/gamedownclick") == 1);
		// getAllGames orders by id, so index 0 is game 1, the first game stored.
		assertEquals(10, GameDAO.getInstance().getAllGames().get(0).installStatus);
		// a torrent that runs shows its progress and speed, stops and continues
		session().torrent.openTorrent(list, new File(downloadDir(), "elsewhere/com.example.two.apk.torrent").getPath(), null);
		// stopped once the core has checked it: a stop while checking is undone by the check's end
		waitFor(() -> torrent(session(), hash) != null && torrent(session(), hash).get("status").equals(4) && shown(2) == row(2).stopButton);
		assertEquals("1%", row(2).stopButton.getText().toString());
		assertTrue(row(2).sizeText.getText().toString().matches("2.0 KiB \\| .*/s"));
		// Stop brings status 0, and the row falls back to the download button labelled Continue;
		// clicking that starts the torrent again.
		row(2).stopButton.performClick();
		waitFor(() -> torrent(session(), hash).get("status").equals(0) && shown(2) == row(2).downloadButton);
		assertEquals("Continue", row(2).downloadButton.getText().toString());
		row(2).downloadButton.performClick();
		waitFor(() -> !torrent(session(), hash).get("status").equals(0) && shown(2) == row(2).stopButton);
	}

	@Test
	public void refreshMergesTheCoresTorrentsByHash() throws Exception {
		String magnet = randomHash();
		File elsewhere = new File(downloadDir(), "elsewhere");
		String hash = apkTorrent(elsewhere, "com.example.two", "1.0");
		open(catalog(game(1, magnet, "com.example.one", "1.0"), game(2, hash, "com.example.two", "1.0")));
		// The fragment stops listening for list refreshes, so the adapter changes only when the
		// test calls refreshDisplayList.
		session().torrent.removeListRefreshingListener(fragment(list));
		GameListAdapter adapter = fragment(list).adapter;
		// a magnet without metadata gets status 10; progress only moves forward
		session().torrent.openTorrent(list, magnet, null);
		waitFor(() -> torrent(session(), magnet) != null);
		// Sets progress above what the core reports for a magnet without metadata; after the
		// refresh it must still read 0.5.
		adapter.getItem(magnet).percentDone = 0.5f;
		adapter.refreshDisplayList();
		assertEquals(10, adapter.getItem(magnet).status);
		assertEquals(0.5f, adapter.getItem(magnet).percentDone, 0);
		// The emptied packageName must be filled in again from the APK once the torrent has
		// finished.
		adapter.getItem(hash).packageName = "";
		// Opened with elsewhere as its download dir, so the data is already complete there and
		// leftUntilDone soon reaches 0.
		session().torrent.openTorrent(list, new File(elsewhere, "com.example.two.apk.torrent").getPath(), elsewhere.getPath());
		waitFor(() -> torrent(session(), hash) != null && torrent(session(), hash).get("leftUntilDone").equals(0));
		// the APK moved from the torrent's folder is found by name in the download dir
		File apk = new File(downloadDir(), "com.example.two.apk");
		assertTrue(new File(elsewhere, apk.getName()).renameTo(apk));
		adapter.refreshDisplayList();
		assertEquals(apk.getPath(), adapter.getItem(hash).filePath);
		assertEquals("com.example.two", adapter.getItem(hash).packageName);
	}

	@Test
	public void rowShowsTheButtonItsStateCallsFor() throws Exception {
		// Binds hand-made entities to a real row. A magnet entry, and an entry with status 10,
		// each show none of the four action buttons.
		open(catalog(game(1, randomHash(), "com.example.one", "1.0")));
		GameItemViewHolder row = row(1);
		GameItemEntity item = new GameItemEntity();
		item.isMagnet = true;
		row.bind(item, session());
		assertEquals(null, shown(row));
		item.isMagnet = false;
		item.status = 10;
		row.bind(item, session());
		assertEquals(null, shown(row));
	}

	@Test
	public void completionReadsTheApkAndReportsOnce() throws Exception {
		completedGame("1.0");
		String apk = new File(downloadDir(), "com.example.done.apk").getPath();
		// Completion stores the APK path in the database and sends /stat/gamedowncomplete once.
		waitFor(() -> apk.equals(GameDAO.getInstance().getAllGames().get(0).filePath));
		waitFor(() -> count("/stat/gamedowncomplete") == 1);
		// the completion block runs again when the package name is lost, and reports nothing more
		GameItemEntity item = fragment(list).adapter.getItem(0);
		item.packageName = "";
		waitFor(() -> "com.example.done".equals(item.packageName));
		// Waits before counting, so a second report, had one been sent, would already be recorded.
		settle();
		assertEquals(1, count("/stat/gamedowncomplete"));
	}

	@Test
	public void installStartsTheInstallerOnceReportedAndOffersUpdates() throws Exception {
		GameItemViewHolder row = completedGame("2.0");
		// Two quick clicks still start the installer, send /stat/gameinstall only once, and leave
		// installStatus at 25.
		row.installButton.performClick();
		row.installButton.performClick();
		Intent installer = waitForStarted(Intent.ACTION_INSTALL_PACKAGE);
		// From Android 7 the APK is passed as a content Uri under the app's FileProvider
		// authority.
		assertEquals("content", installer.getData().getScheme());
		assertEquals("com.gamebox.v3.android.seduce.fileprovider", installer.getData().getAuthority());
		waitFor(() -> count("/stat/gameinstall") == 1);
		settle();
		assertEquals(1, count("/stat/gameinstall"));
		assertEquals(25, GameDAO.getInstance().getAllGames().get(0).installStatus);
		// below Android 7 the installer gets the file itself
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		row.installButton.performClick();
		assertEquals("file", waitForStarted(Intent.ACTION_VIEW).getData().getScheme());
		// an older installed version: a game not yet downloaded offers Update
		install("com.example.old", "1.0");
		// An entity that was never downloaded (torrentId -1, leftUntilDone -1, not complete) is
		// bound for a package installed at 1.0 while the catalog says 2.0. The button then reads
		// Update.
		GameItemEntity offered = GameDAO.getInstance().getAllGames().get(0);
		offered.packageName = "com.example.old";
		offered.torrentId = -1;
		offered.leftUntilDone = -1;
		offered.downloadComplete = false;
		row.bind(offered, session());
		assertEquals("Update", row.downloadButton.getText().toString());
	}

	@Test
	public void openLaunchesAnInstalledGameOrSaysItIsMissing() throws Exception {
		completedGame("1.0");
		install("com.example.done", "1.0");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.done");
		ResolveInfo resolved = new ResolveInfo();
		resolved.activityInfo = new ActivityInfo();
		resolved.activityInfo.packageName = "com.example.done";
		resolved.activityInfo.name = "com.example.done.Main";
		// The shadow package manager resolves only the intents registered with it, so a launcher
		// activity is added for the package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolved);
		waitFor(() -> shown(1) == row(1).openButton);
		row(1).openButton.performClick();
		// Open starts the package's launcher activity.
		assertEquals("com.example.done", nextStarted().getComponent().getPackageName());
		shadowOf(app.getPackageManager()).deletePackage("com.example.done");
		// The row still shows Open right after the removal. A click then finds no launcher and
		// shows the error toast instead of starting anything.
		assertEquals(row(1).openButton, shown(1));
		row(1).openButton.performClick();
		assertEquals(app.getString(R.string.gp_software_launcher_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void folderAccessKeepsThePickedFolderAndRestartsTheTorrent() throws Exception {
		File folder = new File(downloadDir(), "games"), file = new File(downloadDir(), "file");
		String hash = apkTorrent(folder, "com.example.one", "1.0");
		open(catalog(game(1, hash, "com.example.one", "1.0")));
		session().torrent.openTorrent(list, folder.getPath() + "/com.example.one.apk.torrent", folder.getPath());
		// Waits for status 6 before stopping, so the stop is not undone by a check that is still
		// running.
		waitFor(() -> torrent(session(), hash) != null && torrent(session(), hash).get("status").equals(6));
		long[] id = {((Number) torrent(session(), hash).get("id")).longValue()};
		session().torrent.stopTorrents(id);
		waitFor(() -> torrent(session(), hash).get("status").equals(0));
		// the core cannot use a folder below a regular file: a local error
		assertTrue(file.createNewFile());
		TransmissionRPC rpc = new TransmissionRPC(session().getRemoteProfile());
		JSONObject location = new JSONObject().put("ids", new JSONArray().put(id[0])).put("move", false);
		// With move false, only the location the core uses changes; no files are moved.
		rpc.call("torrent-set-location", location.put("location", file.getPath() + "/sub"));
		session().torrent.startTorrents(id, false);
		// The local error makes the row show its folder access button.
		waitFor(() -> row(1) != null && row(1).folderAuthButton.getVisibility() == View.VISIBLE);
		// The location is set back before the picker answers, so the restart that follows can
		// succeed.
		rpc.call("torrent-set-location", location.put("location", folder.getPath()));
		row(1).folderAuthButton.performClick();
		Intent picker = waitForStarted(Intent.ACTION_OPEN_DOCUMENT_TREE);
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames");
		// The picker's result is a tree Uri. The activity persists permission on it and restarts
		// the torrent, which then leaves status 0.
		shadowOf((Activity) list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		waitFor(() -> !torrent(session(), hash).get("status").equals(0));
	}

	@Test
	public void menuAddsATorrentAndStartsAndStopsAll() throws Exception {
		open(catalog());
		String hash = randomHash();
		shadowOf((Activity) list).clickMenuItem(R.id.action_add_torrent);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The add dialog takes a magnet link built from a random hash, so the core gets a torrent
		// with no metadata.
		editText(dialog.getWindow().getDecorView()).setText("magnet:?xt=urn:btih:" + hash);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> torrent(session(), hash) != null);
		// Stop all must bring the torrent to status 0, and start all must move it off 0 again.
		shadowOf((Activity) list).clickMenuItem(R.id.action_stop_all);
		waitFor(() -> torrent(session(), hash).get("status").equals(0));
		shadowOf((Activity) list).clickMenuItem(R.id.action_start_all);
		waitFor(() -> !torrent(session(), hash).get("status").equals(0));
	}

	@Test
	public void searchOpensTheQueryInTheWebSearch() throws Exception {
		open(catalog());
		// startSearch opens a dialog prefilled with the query; its positive button starts a web
		// search that carries the query as SearchManager.QUERY.
		list.startSearch("puzzle", false, null, false);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("puzzle", editText(dialog.getWindow().getDecorView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("puzzle", waitForStarted(Intent.ACTION_WEB_SEARCH).getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void connectivityShowsTheOfflineBarAndReloadsAnEmptyList() throws Exception {
		open(catalog());
		// Set only after the list has opened empty, so the next init answer brings two games.
		catalog = catalog(game(1, randomHash(), "com.example.one", "1.0"), game(2, randomHash(), "com.example.two", "1.0"));
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		View bar = list.findViewById(R.id.view_watch_conn);
		// With no active network and a connectivity broadcast, the app sees offline and shows the
		// bar.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		// Restoring the network and broadcasting again hides the bar and fetches the empty list
		// once, which now gets two games.
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> bar.getVisibility() == View.GONE && fragment(list).dataItemCount() == 2);
		assertEquals(1, count("/mb/api init"));
		// a list that holds games is not fetched again, even once the daily limit allows it
		GeneralUtils.clearCurrentRequestTime(app);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> bar.getVisibility() == View.GONE);
		settle();
		assertEquals(1, count("/mb/api init"));
	}

	@Test
	public void onlineStartupSendsTheStartStatAndInstallsANewerVersion() throws Exception {
		// A higher versionCode with forceCode 0 and a download URL.
		update = "{\"versionCode\":20251219,\"forceCode\":0,\"url\":\"http://localhost/new.apk\"}";
		open(catalog());
		// Startup sends one /stat/start and one update request.
		waitFor(() -> count("/stat/start") == 1 && count("/mb/api update") == 1);
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		// The newer version is enqueued with the DownloadManager under the URL from the answer.
		waitFor(() -> shadowOf(dm).getRequestCount() == 1);
		Cursor download = dm.query(new DownloadManager.Query());
		assertTrue(download.moveToFirst());
		assertEquals("http://localhost/new.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
		// A one-byte file is written where the app expects the downloaded APK, then the completion
		// broadcast with the download id is sent; the installer must start.
		Files.write(GeneralUtils.getUpdatedApkFile().toPath(), new byte[]{1});
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID))));
		assertNotNull(waitForStarted(Intent.ACTION_INSTALL_PACKAGE));
	}

	@Test
	public void activeStatIsSentTenMinutesAfterTheListShowsUnlessItHides() throws Exception {
		open(catalog());
		// Five minutes shown and twenty paused send no active stat. After resuming, ten more
		// minutes of the fake clock send exactly one.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		controllers.get(0).pause();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		settle();
		assertEquals(0, count("/stat/active"));
		controllers.get(0).resume();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		waitFor(() -> count("/stat/active") == 1);
	}

	@Test
	public void backSendsTheListToTheBackground() throws Exception {
		open(catalog());
		// Back moves the task to the background and does not finish the activity.
		list.onBackPressed();
		assertTrue(shadowOf((Activity) list).isTaskMovedToBack());
		assertFalse(list.isFinishing());
	}

	@Test
	public void changedSessionSettingsRefreshTheMenu() throws Exception {
		open(catalog());
		Toolbar toolbar = list.findViewById(R.id.gameToolBar);
		// The toolbar menu has three items. After it is cleared, a session settings update must
		// rebuild it.
		waitFor(() -> toolbar.getMenu().size() == 3);
		toolbar.getMenu().clear();
		session().updateSessionSettings(session().getSessionSettingsClone());
		waitFor(() -> toolbar.getMenu().size() == 3);
	}
}
