/*
 * Base class for the app tests. Each test starts with static state reset, plus a mock API server
 * that stands in for every base URL and records each call. Activities are driven on the main
 * looper while the real core runs the torrents. Subclasses open screens with launch or launchList,
 * wait with waitFor (which keeps idling the looper so posted work and network callbacks land), and
 * check API traffic with count. The catalog and update fields choose what the API answers and can
 * change mid-test. Teardown destroys the activities and removes the torrents under the download
 * dir from the core.
 */
package com.dorteria.android.client2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorteria.android.client.DorteRiaApp;
import com.dorteria.android.client.RemoteUtils;
import com.dorteria.android.client.rpc.TransmissionRPC;
import com.dorteria.android.client.session.Session;
import com.dorteria.android.client2.utils.ApiPtInitDataACK;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GameDatabaseHelper;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Runs the app on Robolectric against the real core (localhost:9091) and a mock game API. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * A new server for each test instance; setUpApp starts it and tearDownApp shuts it down.
	 */
	protected final MockWebServer api = new MockWebServer();
	/** Paths of the API requests, with the data type for /mb/api ("/mb/api init"). */
	protected final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Body of every init answer. It is volatile because the dispatcher reads it on the server's
	 * thread while a test may set it.
	 */
	protected volatile String catalog = "{}";
	/**
	 * Answer to update requests. The default holds only versionCode, so forceCode reads as 0 and
	 * url as null.
	 */
	protected volatile String update = "{\"versionCode\":20251218}";
	/**
	 * Every launched activity, so teardown can pause, stop and destroy each one and tests can
	 * pause or resume one by index.
	 */
	protected final List<ActivityController<?>> controllers = new ArrayList<>();
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// GameDAO fetches the helper on every call, so clearing it here keeps an earlier test's
		// helper from being used.
		GameDatabaseHelper.instance = null;
		// Static state is reset so that a handler, URL index, activity flag or cached list from an
		// earlier test in the same class loader does not leak in.
		HttpUtil.cancelActiveHandler();
		HttpUtil.urlIndex = 0;
		GameListViewActivity.isActive = false;
		GeneralUtils.gameList = null;
		GeneralUtils.trackerList = null;
		// FileProvider keeps the roots of the first test's files dir in a static cache
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		// The cache is a private static field, so reflection is needed to reach it.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Grants the package-query permission and install ability on the shadows that the package
		// and installer tests rely on.
		shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES);
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		api.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				// API requests name their kind in data.type. Appending it lets tests count kinds
				// apart, for example "/mb/api init". A body that is not such JSON gets a 400 and
				// is not recorded.
				if (path.equals("/mb/api")) {
					try {
						path += " " + new JSONObject(request.getBody().readUtf8()).getJSONObject("data").getString("type");
					} catch (Exception e) {
						return new MockResponse().setResponseCode(400);
					}
				}
				calls.add(path);
				// A path ending in init gets catalog, one ending in update gets update, and every
				// other path, such as the /stat ones, gets "{}".
				return new MockResponse().setBody(path.endsWith("init") ? catalog : path.endsWith("update") ? update : "{}");
			}
		});
		api.start();
		// The trailing slash is cut off, and every base URL is pointed at this server, so retries
		// over the base URLs all reach it too.
		String url = api.url("").toString().replaceAll("/$", "");
		for (int i = 0; i < HttpUtil.baseUrls.length; i++) HttpUtil.baseUrls[i] = url;
	}

	@After
	public void tearDownApp() throws Exception {
		for (ActivityController<?> c : controllers) {
			try {
				// An activity that cannot be paused or stopped in its current state throws; this
				// is ignored so the remaining controllers are still closed.
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
			}
		}
		HttpUtil.cancelActiveHandler();
		api.shutdown();
		// removes the torrents this test added, so that the core's queue stays free
		TransmissionRPC rpc = new TransmissionRPC(RemoteUtils.getCoreProfile());
		JSONArray ids = new JSONArray();
		// Only torrents whose downloadDir starts with this test's download path are collected; the
		// core's other torrents stay.
		for (Map<String, Object> t : rpc.getTorrents())
			if (String.valueOf(t.get("downloadDir")).startsWith(downloadDir().getPath())) ids.put(t.get("id"));
		rpc.call("torrent-remove", new JSONObject().put("ids", ids));
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() runs create, start, post-create, resume and visible in order, so the activity
		// returned is already on screen.
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		controllers.add(c);
		return c.setup().get();
	}

	protected GameListViewActivity launchList() {
		Intent intent = new Intent(app, GameListViewActivity.class);
		// The core's profile ID is passed as RemoteProfileID. The method returns only once the
		// session is ready for UI and the list fragment has its adapter, so callers can read rows
		// at once.
		intent.putExtra("RemoteProfileID", RemoteUtils.getCoreProfile().getID());
		GameListViewActivity activity = launch(GameListViewActivity.class, intent);
		waitFor(() -> activity.session.isReadyForUI() && fragment(activity).adapter != null);
		return activity;
	}

	protected static GameListFragment fragment(GameListViewActivity activity) {
		return (GameListFragment) activity.getSupportFragmentManager().findFragmentById(com.gamebox.v3.android.seduce.R.id.frag_torrent_list);
	}

	protected static void idle() {
		// Runs the main-looper tasks due within the next 100 ms of the fake clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected static void waitFor(BooleanSupplier condition) {
		// Polls for up to 30 real seconds. Each round idles the main looper and then sleeps 20 ms
		// so background HTTP and RPC threads can make progress. Once the deadline passes, the
		// assertion fails with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Answers the activity's last permission request: the permissions given, each with its result. */
	protected static void answerPermissions(Activity activity, String[] permissions, int result) throws Exception {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[permissions.length];
		// Every permission gets the same result. On a grant the shadow application is updated
		// first, so checks made inside the result callback already see it.
		java.util.Arrays.fill(results, result);
		if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(permissions);
		// delivered as the system does, which also ends the request in progress
		java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
		dispatch.setAccessible(true);
		dispatch.invoke(activity, request.requestCode, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	protected Intent nextStarted() {
		// Pops the next intent from the shadow's queue of started activities; it gives null once
		// the queue is empty.
		return shadowOf(app).getNextStartedActivity();
	}

	protected Intent waitForStarted(String action) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains the whole queue on each poll. The match is on the intent's action or, for an
			// intent without one, its component class name. A later match replaces an earlier one,
			// and intents that do not match are consumed and lost.
			for (Intent i; (i = nextStarted()) != null; ) {
				if (action.equals(i.getAction() != null ? i.getAction() : i.getComponent().getClassName())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected long count(String call) {
		// Exact matches only, so count("/mb/api init") does not also count update requests.
		return calls.stream().filter(call::equals).count();
	}

	protected static String randomHash() {
		// 160 random bits written as 40 zero-padded lower-case hex digits, the shape of an info
		// hash; the core only holds it once a test opens it.
		return String.format("%040x", new java.math.BigInteger(160, new Random()));
	}

	/** A catalog game in the API's JSON form; the keys are the games table's column names. */
	protected static JSONObject game(int gameId, String hash, String packageName, String version) throws Exception {
		// magnet holds the bare hash, and size 2048 shows as "2.0 KiB" in the list. Only game 1 is
		// a banner.
		return new JSONObject().put("gameId", gameId).put("name", "Game " + gameId).put("hash", hash)
				.put("magnet", hash).put("game_desc", "Desc " + gameId).put("size", 2048)
				.put("packageName", packageName).put("packageVersion", version).put("isBanner", gameId == 1 ? 1 : 0);
	}

	/** Stores the catalog as the splash does when the API answers. */
	protected static ApiPtInitDataACK store(String catalogJson) {
		// Saves to the database only; the games and trackers the list reads from memory are loaded
		// separately, as ListTest.open does through IntentHandler.
		ApiPtInitDataACK ack = new ApiPtInitDataACK();
		ack.parse(catalogJson);
		GameDAO.getInstance().saveInitData(ack);
		return ack;
	}

	protected void install(String packageName, String versionName) {
		// Registers an enabled package with this name and version name with the shadow package
		// manager.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.enabled = true;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	protected static String catalog(JSONObject... games) throws Exception {
		// Always adds one tracker URL, so storing any catalog replaces the trackers with that one.
		return new JSONObject().put("games", new JSONArray(java.util.Arrays.asList(games)))
				.put("trackers", new JSONArray().put("http://localhost:6969/announce")).toString();
	}

	protected static String run(String... command) throws Exception {
		// stderr is merged into stdout and all output is read before waiting, so a full pipe
		// cannot stall the process. A non-zero exit fails the test with the output as the message.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, p.waitFor() == 0);
		return out;
	}

	/** Builds an APK with aapt into dir and a torrent of it; returns the torrent's info hash. */
	protected static String apkTorrent(File dir, String packageName, String version) throws Exception {
		dir.mkdirs();
		File manifest = new File(dir, "AndroidManifest.xml");
		java.nio.file.Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ packageName + "\" android:versionCode=\"" + new Random().nextInt(1 << 30) + "\" android:versionName=\"" + version + "\"/>");
		File apk = new File(dir, packageName + ".apk");
		// Needs aapt and a framework-res.apk at this path on the host; a package built from the
		// manifest alone already carries the package name and version.
		run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
		run("transmission-create", "-o", apk.getPath() + ".torrent", apk.getPath());
		String show = run("transmission-show", apk.getPath() + ".torrent");
		// Keeps only the 40 hex digits that follow "Hash: ". Output without such a line comes back
		// unchanged.
		return show.replaceAll("(?s).*Hash: ([0-9a-f]{40}).*", "$1");
	}

	/** The core's torrent with this hash as the session last listed it, or null. */
	protected static Map<?, ?> torrent(Session session, String hash) {
		// Reads the session's cached list, so a torrent the core has just added shows up only
		// after the next refresh; callers wrap this in waitFor.
		androidx.collection.LongSparseArray<Map<?, ?>> list = session.torrent.getListAsSparseArray();
		for (int i = 0; i < list.size(); i++) {
			if (hash.equals(list.valueAt(i).get("hashString"))) return list.valueAt(i);
		}
		return null;
	}

	protected File downloadDir() {
		// The app's external files dir. Tests set it as the core's download dir, and teardown
		// removes the torrents placed under it.
		return DorteRiaApp.getContext().getExternalFilesDir(null);
	}
}
