/*
 * Robolectric tests of the splash screens IntentHandler and GameActivityFlash. They cover loading
 * the catalog from the mocked API or from stored data, the forced and pending app updates, the
 * permission dialogs, and the hand-off to GameListViewActivity. The tests meet the app through
 * shared static state: GeneralUtils.gameList and trackerList, HttpUtil.retryCount and baseUrls,
 * GameListViewActivity.isActive, and the stored update settings. Permission answers and started
 * intents pass through helpers inherited from AppTest.
 */
package com.dorteria.android.client2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.dorteria.android.client.RemoteUtils;
import com.dorteria.android.client.activity.IntentHandler;
import com.dorteria.android.client.rpc.TransmissionRPC;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Jobs 1 to 5 and 17: the splash screens. */
public class StartTest extends AppTest {
	/**
	 * Most tests grant only this permission; deniedPermissionsAskAgainOrFinish shows that denying
	 * it alone still counts as granted.
	 */
	static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

	IntentHandler start() {
		// Starts the splash through the package's launcher intent, as the home screen would.
		return launch(IntentHandler.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	static String names() {
		// Joins the names in list order, so the asserts also check sorting.
		return GeneralUtils.gameList.stream().map(g -> g.name).collect(java.util.stream.Collectors.joining(","));
	}

	@Test
	public void startLoadsTheCatalogSetsTheDownloadDirAndOpensTheList() throws Exception {
		catalog = catalog(game(1, randomHash(), "com.example.one", "1.0"), game(2, randomHash(), "com.example.two", "1.0"));
		IntentHandler splash = start();
		answerPermissions(splash, NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
		assertNotNull(waitForStarted(GameListViewActivity.class.getName()));
		assertTrue(splash.isFinishing());
		assertEquals(2, GeneralUtils.gameList.size());
		assertEquals(2, GameDAO.getInstance().getAllGames().size());
		// The tracker is the one the catalog helper writes by default.
		assertEquals("[http://localhost:6969/announce]", GeneralUtils.trackerList.toString());
		// Checks that the start also passes downloadDir() to the torrent core as its session
		// download-dir.
		assertEquals(downloadDir().getAbsolutePath(),
				new TransmissionRPC(RemoteUtils.getCoreProfile()).getSession().get("download-dir"));
	}

	@Test
	public void startFallsBackToStoredData() throws Exception {
		// offline: stored data after the wait, no request; an installed game sorts last
		store(catalog(game(1, randomHash(), "com.example.one", "1.0"), game(2, randomHash(), "com.example.two", "1.0")));
		// Installing game 1 is what should move it behind game 2 in the sorted list.
		install("com.example.one", "1.0");
		// No active network, so the splash must skip the request entirely, as the empty calls list
		// confirms.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		IntentHandler splash = start();
		answerPermissions(splash, NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
		waitFor(() -> splash.initDataFinished);
		assertTrue(calls.isEmpty());
		assertEquals("Game 2,Game 1", names());
		// Cleared so the second start cannot reuse the list loaded by the first.
		GeneralUtils.gameList = null;
		assertNotNull(waitForStarted(GameListViewActivity.class.getName()));
		// API failing: one try for each base URL, then stored data
		api.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher() {
			{ setFailFast(new okhttp3.mockwebserver.MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_START)); }
		});
		// The network is reported as connected wifi again, so this time the app does try the API,
		// and every try is dropped at once.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		IntentHandler second = start();
		waitFor(() -> second.initDataFinished);
		// One try per base URL before the app falls back to the database.
		assertEquals(HttpUtil.baseUrls.length, HttpUtil.retryCount);
		assertEquals("Game 2,Game 1", names());
		assertNotNull(waitForStarted(GameListViewActivity.class.getName()));
		// list already active: reopened at once, without asking for permissions
		GameListViewActivity.isActive = true;
		IntentHandler third = start();
		// The splash finishes right away, and the list is the next activity started.
		assertTrue(third.isFinishing());
		assertEquals(GameListViewActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void forcedUpdateInstallsOrDownloadsTheApk() throws Exception {
		Context context = app;
		// A stored version code plus a non-zero force code make the splash open a blocking update
		// dialog.
		GeneralUtils.setUpdatedVersionCode(context, 20251219);
		GeneralUtils.setUpdatedForceCode(context, 1);
		GeneralUtils.setUpdatedUrl(context, "http://localhost/app.apk");
		// A one-byte file is enough for the app to treat the update APK as already downloaded.
		Files.write(GeneralUtils.getUpdatedApkFile().toPath(), new byte[]{1});
		IntentHandler splash = start();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = waitForStarted(Intent.ACTION_INSTALL_PACKAGE);
		// The APK is offered through the app's FileProvider authority, not as a plain file URI.
		assertEquals("com.gamebox.v3.android.seduce.fileprovider", install.getData().getAuthority());
		assertTrue(splash.isFinishing());
		assertTrue(GeneralUtils.getUpdatedApkFile().delete());
		// With the file gone, the same button must instead queue a DownloadManager request for the
		// stored URL.
		start();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		waitFor(() -> shadowOf(dm).getRequestCount() == 1);
		android.database.Cursor download = dm.query(new DownloadManager.Query());
		assertTrue(download.moveToFirst());
		assertEquals("http://localhost/app.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
	}

	@Test
	public void pendingUpdateInstallsANewerApkAndDeletesAStaleOne() throws Exception {
		File apk = GeneralUtils.getUpdatedApkFile();
		// No force code is set here, so the install intent must start without any dialog.
		Files.write(apk.toPath(), new byte[]{1});
		GeneralUtils.setUpdatedVersionCode(app, 20251219);
		start();
		assertNotNull(waitForStarted(Intent.ACTION_INSTALL_PACKAGE));
		// A version code one lower counts as stale; the APK is then deleted instead of offered.
		GeneralUtils.setUpdatedVersionCode(app, 20251218);
		start();
		waitFor(() -> !apk.exists());
	}

	@Test
	public void deniedPermissionsAskAgainOrFinish() throws Exception {
		// notifications alone denied counts as granted
		IntentHandler first = start();
		answerPermissions(first, NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
		assertTrue(first.permissionsGranted);
		// below API 29 the app asks for storage
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		IntentHandler splash = start();
		String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(asked, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		answerPermissions(splash, asked, PackageManager.PERMISSION_DENIED);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Kept so the wait below can tell, by identity, that the positive button issued a fresh
		// request.
		Object firstRequest = shadowOf(splash).getLastRequestedPermission();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(splash).getLastRequestedPermission() != firstRequest);
		assertNotNull(waitForStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
		// A second denial brings up another dialog, and its negative button must finish the
		// splash.
		answerPermissions(splash, asked, PackageManager.PERMISSION_DENIED);
		waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(splash::isFinishing);
	}

	@Test
	public void secondSplashUsesTheBundledCatalogWhenTheApiFails() throws Exception {
		// Every request gets a 500, so GameActivityFlash must fall back to the catalog bundled
		// with the app.
		api.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher() {
			{ setFailFast(new okhttp3.mockwebserver.MockResponse().setResponseCode(500).setBody("error")); }
		});
		GameActivityFlash splash = launch(GameActivityFlash.class, new Intent(app, GameActivityFlash.class));
		answerPermissions(splash, NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
		assertNotNull(waitForStarted(GameListViewActivity.class.getName()));
		// each error answer is closed, so the tries share one connection
		api.takeRequest();
		api.takeRequest();
		// Sequence number 2 means this was the third request on the same connection, counting from
		// zero.
		assertEquals(2, api.takeRequest().getSequenceNumber());
		assertTrue(splash.isFinishing());
		assertEquals(3, GeneralUtils.gameList.size());
		assertFalse(GeneralUtils.trackerList.isEmpty());
	}

	@Test
	public void splashIgnoresBack() {
		IntentHandler splash = start();
		// The splash overrides back, so it must stay open.
		splash.onBackPressed();
		assertFalse(splash.isFinishing());
	}
}
