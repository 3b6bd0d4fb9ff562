/*
 * Runs the startup screen: it waits for three independent steps and opens the game list once all
 * of them are done. Game data is loaded on a background thread, from the server when online or
 * else from the database or a bundled asset, and is published to the static lists in GeneralUtils.
 * Required permissions are requested in parallel, and denials are handled through dialogs that
 * retry the request or close the screen. When the session becomes ready, its download directory is
 * set to the app's external files directory. Each step sets its own flag and then calls
 * launchGameListViewActivity, which opens the list only when all three flags are set.
 */
package com.dorteria.android.client2;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorteria.android.client.DorteRiaApp;
import com.dorteria.android.client.RemoteUtils;
import com.dorteria.android.client.activity.SessionActivity;
import com.dorteria.android.client.rpc.TransmissionRPC;
import com.dorteria.android.client.session.SessionListener;
import com.dorteria.android.client.session.SessionSettings;
import com.dorteria.android.client2.utils.ApiPtInitDataACK;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;
import com.dorteria.android.util.NetworkState;
import com.gamebox.v3.android.seduce.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.dorteria.android.client.AppCompatActivityM;
import com.dorteria.android.client.OffThread;

public class GameActivityFlash
    extends SessionActivity
    implements SessionListener
{
	/**
	 * These three flags are written from different threads (the session callback thread, the init
	 * thread or HTTP callback, and the permission callbacks) and read together in
	 * launchGameListViewActivity, so they are volatile.
	 */
	public volatile boolean sessionReady = false;

	public volatile boolean initDataFinished = false;

	public volatile boolean permissionsGranted = false;

	/**
	 * Only read and written inside the synchronized launchGameListViewActivity, which makes the
	 * list open at most once.
	 */
	private boolean listLaunched = false;

	/**
	 * finish() removes this screen, so pressing back from the list does not come back here.
	 */
	private void openGameListView() {
		GameListViewActivity.launcher(this, RemoteUtils.getCoreProfile());
		finish();
	}

	/**
	 * Runs on the thread started in onCreate. When online, the HTTP callbacks end the init-data
	 * step; when offline, the step ends right away using local data.
	 */
	private void onCreateInit() {
		RemoteUtils.createCoreProfileAndSetPref(this);
		requireUpdateApk();
		if (NetworkState.isOnline(this)) {
			requireInitGameData();
		} else {
			checkAndLoadDefaultInitData();
			requestInitDataFinished();
		}
	}

	private void installApkFile(File apkFile) {
		String apkPath = apkFile.getAbsolutePath();
		GeneralUtils.installApk(GameActivityFlash.this, apkPath);
	}

	/**
	 * Runs on its own thread after the session is ready. The settings are only written back when
	 * the stored directory is null, empty or different from the default, so an unchanged setting
	 * causes no update.
	 */
	private void onSessionReadyInit() {
		SessionSettings clone = session.getSessionSettingsClone();
		String downloadDir = clone.getDownloadDir();
		String defaultDownloadDir = getApplicationContext().getExternalFilesDir(
				null).getAbsolutePath();
		if (downloadDir == null || downloadDir.isEmpty()
				|| !downloadDir.equals(defaultDownloadDir)) {
			clone.setDownloadDir(defaultDownloadDir);
			session.updateSessionSettings(clone);
		}
		// This is the session path's launch attempt; it comes after the settings update, not when
		// sessionReady is set.
		launchGameListViewActivity(0);
	}

	private synchronized void launchGameListViewActivity(int delay) {
		// Each of the three completion paths calls this, so whichever finishes last opens the
		// list, once; earlier calls do nothing.
		if (!listLaunched && sessionReady && initDataFinished && permissionsGranted) {
			listLaunched = true;
			// Callers run on background threads, so the list is opened by posting to the main
			// looper.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> openGameListView(), delay);
		}
	}

	private void requireInitGameData() {
		// On success the response is saved first and then read back through GameDAO, so the global
		// lists hold what the DAO returns rather than the raw response.
		HttpUtil.RequestInitData(this, new TaskCallBack() {
			@Override
			public void onSuccess(Object response) {
				ApiPtInitDataACK initRes = (ApiPtInitDataACK) response;
				GameDAO.getInstance().saveInitData(initRes);
				List<GameItemEntity> allGames = GameDAO.getInstance().getAllGames();
				List<String> trackers = GameDAO.getInstance().getTrackers();
				GeneralUtils.gameList = allGames;
				GeneralUtils.trackerList = trackers;
				requestInitDataFinished();
			}

			@Override
			public void onFail(String res) {
				// A failed request falls back exactly as the offline path does, so the init step
				// still completes and the list can open.
				checkAndLoadDefaultInitData();
				requestInitDataFinished();
			}
		});
	}

	/**
	 * Reads the bundled asset as UTF-8 line by line, joins the lines with "\n" and parses the
	 * result. Returns null if an IOException occurs.
	 */
	private ApiPtInitDataACK loadDefaultGameDataFromAsset() {
		ApiPtInitDataACK defaultData = null;
		try {
			InputStream inputStream = getAssets().open("default_game_data.txt");
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			inputStream.close();
			String jsonContent = builder.toString();
			defaultData = new ApiPtInitDataACK();
			defaultData.parse(jsonContent);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return defaultData;
	}

	/**
	 * Data in the database takes priority, and the asset is read only when the database has no
	 * games. If the asset also fails, the game list stays as GameDAO returned it (null or empty)
	 * and the tracker list is null.
	 */
	final void checkAndLoadDefaultInitData() {
		List<GameItemEntity> allGames = GameDAO.getInstance().getAllGames();
		List<String> trackers = null;

		// 判断列表是否为空
		if (allGames == null || allGames.isEmpty()) {
			// 获取默认数据
			ApiPtInitDataACK defaultGameData = loadDefaultGameDataFromAsset();
			if (defaultGameData != null) {
				allGames = defaultGameData.games;
				trackers = defaultGameData.trackers;
			}
		} else {
			// 如果数据库中有数据，获取trackers
			trackers = GameDAO.getInstance().getTrackers();
		}

		GeneralUtils.gameList = allGames;
		GeneralUtils.trackerList = trackers;
	}

	final void requestInitDataFinished() {
		this.initDataFinished = true;
		launchGameListViewActivity(0);
	}

	final void requestPermissionsGranted() {
		this.permissionsGranted = true;
		launchGameListViewActivity(0);
	}

	/**
	 * When the installed version code is above a fixed threshold, an existing downloaded APK is
	 * installed on the main thread. Otherwise any leftover file is deleted, and a failed delete is
	 * only logged.
	 */
	private void requireUpdateApk() {
		int currentVersionCode = GeneralUtils.getUpdatedVersionCode(DorteRiaApp
				.getContext());
		File apkFile = GeneralUtils.getUpdatedApkFile();
		if (currentVersionCode > 20251218) {
			if (apkFile.exists()) {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(() -> installApkFile(apkFile));
			}
		} else {
			if (apkFile.exists()) {
				boolean deleted = apkFile.delete();
				if (!deleted) {
					Log.e("GameActivityFlash", "GameActivityFlash->>Failed to delete existing APK file.");
				}
			}
		}
	}

	/**
	 * An empty permission list counts as granted at once. Otherwise the result arrives through the
	 * handler below, which can call this method again to retry.
	 */
	final void requiredAllPermissions() {
		List<String> requiredPermissions = RemoteUtils.getCoreProfile()
				.getRequiredPermissions();
		if (requiredPermissions.size() > 0) {
			// request Required Permissions
			this.requestPermissions(requiredPermissions.toArray(new String[0]),
					new AppCompatActivityM.PermissionResultHandler() {
						@Override
						public void onAllGranted() {
							requestPermissionsGranted();
						}

						@Override
						public void onSomeDenied(AppCompatActivityM.PermissionRequestResults pResults) {
							// denies(PERMISSION_POST_NOTIFICATIONS)不终止请求流程
							List<String> denies = pResults.getDenies();
							// The runtime POST_NOTIFICATIONS permission exists only from API 33,
							// so it is removed from the denials only there. If it was the only
							// denial, the flow continues as if all were granted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								denies.remove(Manifest.permission.POST_NOTIFICATIONS);
							}
							if (denies.size() > 0) {
								// One dialog is queued on the UI thread for each permission that
								// is still denied.
								for (String permission : denies) {
									OffThread.runOnUIThread(GameActivityFlash.this,
											false, activity -> showDenialDialog(permission, activity));
								}
							} else {
								// Granted
								requestPermissionsGranted();
							}
						}

						// The dialog cannot be dismissed by tapping outside it. Continue retries
						// the request, and Cancel closes this screen, so the list never opens.
						private void showDenialDialog(String permission, GameActivityFlash activity) {
							new AlertDialog.Builder(GameActivityFlash.this)
									.setCancelable(false)
									.setTitle(R.string.permission_request)
									.setMessage(R.string.error_client_requires_permissions)
									.setPositiveButton(R.string.button_continue, (dialog, which) -> {
										if (!ActivityCompat.shouldShowRequestPermissionRationale(GameActivityFlash.this, permission)) {
											// 用户选择了"不再询问"，重新申请权限并打开系统设置
											Handler mainHandler = new Handler(Looper.getMainLooper());
											mainHandler.post(() -> retryWithSettings());
										} else {
											// 用户拒绝权限，重新申请权限
											Handler mainHandler = new Handler(Looper.getMainLooper());
											mainHandler.post(() -> retryPermissions());
										}
									})
									.setNegativeButton(android.R.string.cancel,
											(dialog, which) -> {
												GameActivityFlash.this.finish();
											})
									.show();
						}

						// Requests the whole required list again, not only the permission named in
						// the dialog.
						private void retryPermissions() {
							requiredAllPermissions();
						}

						private void retryWithSettings() {
							requiredAllPermissions();
							GeneralUtils.showSettingDialog();
						}
					});
		} else {
			requestPermissionsGranted();
		}
	}

	/**
	 * The permission request and the data-loading thread start together here. The session step
	 * arrives later through sessionReadyForUI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_player_flash);
		requiredAllPermissions();
		Thread initThread = new Thread(() -> onCreateInit());
		initThread.start();
	}

	@Override
	public void onCreateWithSession(Bundle savedInstanceState) {
		// Registers this activity so that sessionReadyForUI is called once the session is ready.
		session.addSessionListener(this);
	}

	@Override
	public void sessionReadyForUI(TransmissionRPC rpc) {
		// The flag is set before the settings update runs, but the launch attempt for this path
		// happens only at the end of onSessionReadyInit.
		sessionReady = true;
		Thread sessionInitThread = new Thread(() -> onSessionReadyInit());
		sessionInitThread.start();
	}
}
