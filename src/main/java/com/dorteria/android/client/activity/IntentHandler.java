/*
 * Serves as a launch screen that opens the game list only once three conditions hold: a ready
 * session, loaded game data and granted permissions. onCreate first checks for a forced update,
 * which shows a blocking dialog and skips everything else. If the game list is already active, it
 * reopens that list instead. Otherwise it requests permissions while a background thread handles
 * any downloaded update APK and loads game data from the server, or from stored data when offline
 * or when requests fail. Each condition sets its volatile flag and calls the synchronized launch
 * method, which opens the list once all three are true.
 */
package com.dorteria.android.client.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.dorteria.android.client.AppCompatActivityM;
import com.dorteria.android.client.DorteRiaApp;
import com.dorteria.android.client.OffThread;
import com.dorteria.android.client.RemoteUtils;
import com.dorteria.android.client.rpc.TransmissionRPC;
import com.dorteria.android.client.session.RemoteProfile;
import com.dorteria.android.client.session.SessionListener;
import com.dorteria.android.client.session.SessionSettings;
import com.dorteria.android.client2.GameItemEntity;
import com.dorteria.android.client2.GameListViewActivity;
import com.dorteria.android.client2.utils.ApiPtInitDataACK;
import com.dorteria.android.client2.utils.ApiUpdateCheckerACK;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;
import com.dorteria.android.client2.utils.UpdateManager;
import com.dorteria.android.util.NetworkState;
import com.gamebox.v3.android.seduce.R;

import java.io.File;
import java.util.List;

public class IntentHandler
	extends SessionActivity
	implements SessionListener
{
	/**
	 * These flags are written from background threads and the main thread, so they are volatile
	 * and the synchronized launch check reads current values. The code only ever sets them from
	 * false to true.
	 */
	public volatile boolean sessionReady = false;
	public volatile boolean initDataFinished = false;
	public volatile boolean permissionsGranted = false;
	/**
	 * Only read and written inside synchronized launchGameListViewActivity, so the lock is enough
	 * without volatile. It stops the list from opening twice when conditions complete at nearly
	 * the same time.
	 */
	private boolean listLaunched = false;

	/**
	 * Called from the onCreate background thread only when the device is online. A response, the
	 * final failure and a cancel each end in requestInitDataFinished, unless the cancel's wait is
	 * interrupted.
	 */
	private void requireInitGameData()
	{
		HttpUtil.onInitDataResponseListener listener = new HttpUtil.onInitDataResponseListener()
		{
			@Override
			public void onResponse(ApiPtInitDataACK response)
			{
				// Use background thread for initialization
				new Thread(() -> {
					// The response is saved first because initializeGameListAndTrackerList reads
					// the games and trackers back from GameDAO.
					GameDAO.getInstance().saveInitData(response);
					initializeGameListAndTrackerList();
					requestInitDataFinished();
				}).start();
			}

			@Override
			public boolean onFailure(int retryCount)
			{
				final String[] baseUrls = HttpUtil.baseUrls;
				// Retries while a base URL is left; with 3 URLs, counts 0 and 1 retry and count 2
				// loads local data and stops retrying.
				if( retryCount >= baseUrls.length - 1 )
				{
					// Finish initialization in background thread
					new Thread(() -> {
						initializeGameListAndTrackerList();
						requestInitDataFinished();
					}).start();

					// Returning false tells HttpUtil to stop retrying. The list is then built from
					// whatever GameDAO already holds.
					return false;
				}
				return true;
			}

			@Override
			public void onCancel()
			{
				// Finish initialization in background thread
				new Thread(() -> {
					try {
						// If this wait is interrupted, neither the list nor the data flag is set.
						Thread.sleep( 2000);
						initializeGameListAndTrackerList();
						requestInitDataFinished();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}).start();
			}
		};

		HttpUtil.RequestInitData(IntentHandler.this,listener);
	}

	/**
	 * Rebuilds the shared lists in GeneralUtils from GameDAO. With no games, trackerList stays
	 * null and gameList is stored exactly as returned, whether null or empty.
	 */
	public static void initializeGameListAndTrackerList()
	{
		List< GameItemEntity > gameList = GameDAO.getInstance().getAllGames();
		List<String> trackerList = null;
		if(gameList != null && !gameList.isEmpty())
			trackerList = GameDAO.getInstance().getTrackers();
		if(gameList != null && !gameList.isEmpty())
			gameList.sort(IntentHandler::compareByInstalledApp);
		GeneralUtils.gameList = gameList;
		GeneralUtils.trackerList = trackerList;
	}

	/**
	 * Returning 1 when only a is installed places a after b, which is what pushes installed games
	 * to the end.
	 */
	private static int compareByInstalledApp(GameItemEntity a, GameItemEntity b) {
		boolean installedA = GeneralUtils.isAppInstalled(a);
		boolean installedB = GeneralUtils.isAppInstalled(b);

		if (installedA && installedB) {
			return 0;
		} else if (installedA) {
			return 1;
		} else if (installedB) {
			return -1;
		} else {
			return 0; // Both are not installed, maintain original order
		}
	}

	/**
	 * Runs on the onCreate background thread. If the stored version code is newer than this build
	 * and its APK exists, that APK is installed; otherwise any leftover APK is deleted, and a
	 * failed delete is only logged.
	 */
	private void requireUpdateApk()
	{
		int versionCode = GeneralUtils.getUpdatedVersionCode(DorteRiaApp.getContext());
		File apkFile = GeneralUtils.getUpdatedApkFile();

		// 20251218 is the version code of this build
		if( versionCode > 20251218) {
			if (apkFile.exists()) {
				// Start the install on the main thread
				new Handler(Looper.getMainLooper()).post(() -> {
					GeneralUtils.installApk(IntentHandler.this, apkFile.getAbsolutePath());
				});
			}
		} else {
			if( apkFile.exists() ) {
				boolean deleted = apkFile.delete();
				if (!deleted) {
					Log.e("IntentHandler", "IntentHandler->>Failed to delete existing APK file.");
				}
			}
		}
	}

	/**
	 * Runs on the main thread inside onCreate. Returns true only when a newer version is known and
	 * its force code is non-zero. onCreate then skips permissions and data loading, leaving the
	 * non-cancelable dialog as the only way forward, and every button finishes this activity.
	 */
	private boolean forceUpdateCheck()
	{
		int versionCode = GeneralUtils.getUpdatedVersionCode(DorteRiaApp.getContext());
		boolean result = false;

		// 20251218 is the version code of this build
		if( versionCode > 20251218) {
			int forceCode = GeneralUtils.getUpdatedForceCode(DorteRiaApp.getContext());

			if( forceCode != 0 ) {
				File apkFile = GeneralUtils.getUpdatedApkFile();
				if( apkFile.exists() ) {
					new AlertDialog.Builder(IntentHandler.this)
							.setCancelable(false)
							.setTitle(R.string.menu_actions)
							.setMessage(R.string.gp_software_update_force_msg)
							.setPositiveButton(R.string.button_continue, (dialog, which) -> {
								GeneralUtils.installApk(IntentHandler.this, apkFile.getAbsolutePath());
								finish();
							})
							.setNegativeButton(android.R.string.cancel, (dialogc, whichc) -> {
								finish();
							})
							.show();
				} else {
					// With no downloaded APK, an update record is rebuilt from the stored URL,
					// version code and force code and handed to UpdateManager. This dialog offers
					// no cancel button.
					new AlertDialog.Builder(IntentHandler.this)
							.setCancelable(false)
							.setTitle(R.string.menu_actions)
							.setMessage(R.string.gp_software_update_force_down_msg)
							.setPositiveButton(R.string.gp_software_update_force_down_btn_msg, (dialogc, which) -> {
								String url = GeneralUtils.getUpdatedUrl(DorteRiaApp.getContext());
								ApiUpdateCheckerACK data = new ApiUpdateCheckerACK();
								data.url = url;
								data.versionCode = versionCode;
								data.forceCode = forceCode;
								UpdateManager.downloadAndInstall(IntentHandler.this,data);
								finish();
							}).show();
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Requests the permissions the core profile lists. An empty list counts as granted at once.
	 */
	final void requiredAllPermissions()
	{
		final List<String> neededPermissions = RemoteUtils.getCoreProfile().getRequiredPermissions();
		if ( neededPermissions.size() > 0) {
			AppCompatActivityM.PermissionResultHandler permissionResultHandler = new AppCompatActivityM.PermissionResultHandler() {
				@Override
				public void onAllGranted() {
					requestPermissionsGranted();
				}

				@Override
				public void onSomeDenied(AppCompatActivityM.PermissionRequestResults results) {
					List<String> deniedList = results.getDenies();

					// Notification permission is not required on Android 13 (API 33) and later
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						deniedList.remove(Manifest.permission.POST_NOTIFICATIONS);
					}

					// Any remaining denial blocks progress. One dialog is shown per denied
					// permission, so two denials stack two dialogs.
					if (deniedList.size() > 0 ) {

						for (String denyPermission : deniedList) {
							// Ensure dialog is displayed on the main thread
							OffThread.runOnUIThread(IntentHandler.this,false,() -> {
								new AlertDialog.Builder(IntentHandler.this)
										.setCancelable(false)
										.setTitle(R.string.permission_request)
										.setMessage(R.string.error_client_requires_permissions)
										.setPositiveButton(R.string.button_continue, (dialog, which) -> {
											// Continue asks again in both branches. When no
											// rationale should be shown, as after a permanent
											// denial, a new request may not prompt the user, so
											// the settings dialog is opened as well.
											if (!ActivityCompat.shouldShowRequestPermissionRationale(IntentHandler.this, denyPermission)) {
												new Handler(Looper.getMainLooper()).post(() -> {
													requiredAllPermissions(); // This should be called on your main/UI thread
													GeneralUtils.showSettingDialog();
												});
											} else {
												new Handler(Looper.getMainLooper()).post(() -> {
													requiredAllPermissions(); // This should be called on your main/UI thread
												});
											}
										})
										.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
											finish();
										})
										.show();
							});
						}
					} else {
						requestPermissionsGranted();
					}
				}

			};

			requestPermissions(neededPermissions.toArray(new String[0]),permissionResultHandler);
		} else {
			requestPermissionsGranted();
		}
	}

	/**
	 * The profile ID is put on the launching intent, or on a new one if there is none, before
	 * super.onCreate, so the intent already carries it when the superclass setup runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		RemoteProfile coreProfile = RemoteUtils.createCoreProfileAndSetPref(this);
		Intent t = getIntent();
		if (t != null) {
			t.putExtra("RemoteProfileID", coreProfile.getID());
		} else {
			Intent intent = new Intent();
			intent.putExtra("RemoteProfileID", coreProfile.getID());
			setIntent(intent);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_player_flash);
		GeneralUtils.clearCurrentRequestTime(DorteRiaApp.getContext());
		
		// The branches are exclusive. A forced update blocks everything, an active game list is
		// reopened at once, and only the last branch starts the permission request and data load.
		if( forceUpdateCheck() ) {
			//do nothing
		} else if( GameListViewActivity.isActive ) {
			GameListViewActivity.launcher(IntentHandler.this,RemoteUtils.getCoreProfile());
			finish();
		} else {
			requiredAllPermissions();
			// Update handling and network work stay off the main thread. When offline, the list is
			// built from stored data after a two-second wait.
			new Thread(() -> {
				requireUpdateApk();
				if( NetworkState.isOnline(IntentHandler.this))
					requireInitGameData();
				else {
					try {
						Thread.sleep( 2000);
						initializeGameListAndTrackerList();
						requestInitDataFinished();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Records one launch condition and re-checks all three. requestInitDataFinished below does the
	 * same for the game data.
	 */
	final void requestPermissionsGranted()
	{
		permissionsGranted = true;
		launchGameListViewActivity(0);
	}

	final void requestInitDataFinished()
	{
		initDataFinished = true;
		launchGameListViewActivity(0);
	}

	/**
	 * Synchronized because callers run on both the main thread and background threads, and the
	 * check plus the set of listLaunched must happen as one step.
	 */
	private synchronized void launchGameListViewActivity(int delay)
	{
		// All three flags must be true before the list opens. Each of the three setters calls
		// this, so whichever condition is met last triggers the launch, once. Every shown caller
		// passes 0.
		if (!listLaunched && sessionReady && initDataFinished && permissionsGranted) {
			listLaunched = true;
			Handler handler = new Handler(Looper.getMainLooper());

			// Posted to the main looper because this method can be reached from a background
			// thread.
			handler.postDelayed(() -> {
				GameListViewActivity.launcher(IntentHandler.this,RemoteUtils.getCoreProfile());
				finish();
			}, delay);
		}
	}

	/**
	 * Registering as a listener lets sessionReadyForUI supply the session condition.
	 */
	@Override
	public void onCreateWithSession( Bundle savedInstanceState )
	{
		session.addSessionListener( this );
	}

	@Override
	public void sessionReadyForUI( TransmissionRPC rpc )
	{
		sessionReady = true;

		// Perform initialization on a background thread
		new Thread(() -> {
			// Edits a copy of the settings and writes it back only when the download directory is
			// missing or differs from the app's external files directory. A directory that already
			// matches causes no update.
			SessionSettings clone = session.getSessionSettingsClone();

			String download_dir = clone.getDownloadDir();
			String defaultDownloadDir = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();

			if (download_dir == null || download_dir.isEmpty() || !download_dir.equals(defaultDownloadDir)) {
				clone.setDownloadDir(defaultDownloadDir);
				session.updateSessionSettings(clone);
			}

			// Call the method to proceed with the next step
			launchGameListViewActivity(0);
		}).start();
	}

	/**
	 * Within this class, the screen closes only through finish(), on launch, on an update action
	 * or on a permission cancel.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing to prevent the default back button behavior
	}
}
