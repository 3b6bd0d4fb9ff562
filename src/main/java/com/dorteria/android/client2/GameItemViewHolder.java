/*
 * Binds one game row: the logo, name, description and size, plus one of four action buttons
 * (download, stop, install, open) and an optional folder-auth button. bind chooses the visible
 * buttons from the item's flags and status and from the installed and APK versions, and it
 * attaches listeners that capture the current item. Those listeners open or resume torrents
 * through the Session, install or launch the APK through GeneralUtils, and record install status
 * through GameDAO and HttpUtil. Static helpers classify info hashes and build magnet links from
 * the global tracker list.
 */
package com.dorteria.android.client2;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dorteria.android.client.AuthRequestListener;
import com.dorteria.android.client.DorteRiaApp;
import com.dorteria.android.client.session.Session;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;
import com.dorteria.android.util.NetworkState;
import com.dorteria.util.DisplayFormatters;
import com.gamebox.v3.android.seduce.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.regex.Pattern;

public class GameItemViewHolder
    extends FlexibleRecyclerViewHolder2<GameItemViewHolder>
{
	public final FragmentActivity activity;

	public final ImageView logoImage;

	public final TextView nameText;

	public final TextView descText;

	public final TextView sizeText;

	public final Button downloadButton;

	public final Button installButton;

	public final Button openButton;

	public final Button stopButton;

	public final Button folderAuthButton;

	public final AuthRequestListener authListener;

	public GameItemViewHolder(FragmentActivity activity, RecyclerSelectorInternal<GameItemViewHolder> selectorInternal, View rowView, AuthRequestListener authListener) {
		super(selectorInternal, rowView);
		this.activity = activity;
		logoImage = rowView.findViewById(R.id.logo);
		nameText = rowView.findViewById(R.id.name);
		descText = rowView.findViewById(R.id.desc);
		sizeText = rowView.findViewById(R.id.size);
		downloadButton = rowView.findViewById(R.id.downloadButton);
		installButton = rowView.findViewById(R.id.installButton);
		openButton = rowView.findViewById(R.id.openButton);
		stopButton = rowView.findViewById(R.id.stopButton);
		folderAuthButton = rowView.findViewById(R.id.torrentrow_folderauth);
		this.authListener = authListener;
	}

	/**
	 * With no trackers the hash is returned unchanged, without any prefix. Otherwise a v2 or v1
	 * prefix is added unless the text already starts as a magnet URI; a hash matching neither
	 * check gets no prefix. Each tracker is then appended as "&tr=" without encoding. For example,
	 * a 40-char hex hash with trackers a and b gives "magnet:?xt=urn:btih:<hash>&tr=a&tr=b". The
	 * hash must not be null.
	 */
	public static String generateMagnetLink(String hash, List<String> trackerUrls) {
		if (trackerUrls != null && !trackerUrls.isEmpty()) {
			StringBuilder magnetLink = new StringBuilder();
			String infoHashPart;
			if (!hash.startsWith("magnet:?xt=urn:")) {
				if (isV2Hash(hash)) {
					infoHashPart = "magnet:?xt=urn:btmh:1220";
					magnetLink.append(infoHashPart);
				} else if (isV1Hash(hash)) {
					infoHashPart = "magnet:?xt=urn:btih:";
					magnetLink.append(infoHashPart);
				}
			}
			magnetLink.append(hash);
			for (String tracker : trackerUrls) {
				magnetLink.append("&tr=").append(tracker);
			}
			return magnetLink.toString();
		} else {
			return hash;
		}
	}

	/**
	 * A v1 hash is either 40 hex chars or 32 base32 chars (letters and digits 2 to 7).
	 */
	public static boolean isV1Hash(String hash) {
		return (hash.length() == 40 && Pattern.matches("[0-9A-Fa-f]+", hash))
				|| (hash.length() == 32 && Pattern.matches("[2-7A-Za-z]+", hash));
	}

	/**
	 * A v2 hash is exactly 64 hex chars. It is checked before v1, and the lengths do not overlap.
	 */
	public static boolean isV2Hash(String hash) {
		return hash.length() == 64 && Pattern.matches("[0-9A-Fa-f]+", hash);
	}

	private void launchInstalledGame(GameItemEntity gameItem, View view) {
		if (GeneralUtils.isAppInstalled(gameItem)) {
			String packageName = GeneralUtils.getPackageNameByGameItem(gameItem);
			GeneralUtils.launchApp(packageName);
		} else {
			Toast.makeText(activity, activity.getString(R.string.gp_software_launcher_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void requestAuth(GameItemEntity gameItem, View view) {
		authListener.askForAuth(gameItem.torrentId);
	}

	/**
	 * The install status is saved and reported only on the first change to 25.
	 */
	private void installGame(GameItemEntity gameItem, View view) {
		String appFilePath = gameItem.filePath;
		GeneralUtils.installApk(activity, appFilePath);
		if (gameItem.installStatus != 25) {
			gameItem.installStatus = 25;
			GameDAO.getInstance().updateInstallStatusOnlyByHash(gameItem.hash, gameItem.installStatus);
			HttpUtil.launchGameInstall(gameItem.gameId);
		}
	}

	/**
	 * The buttons switch back to download straight away. Status 15 is set only on the in-memory
	 * item and is not written through GameDAO or reported.
	 */
	private void stopGame(GameItemEntity gameItem, Session session, View view) {
		// 停止下载
		long[] torrentIDs = new long[]{gameItem.torrentId};
		session.torrent.stopTorrents(torrentIDs);
		downloadButton.setVisibility(View.VISIBLE);
		openButton.setVisibility(View.GONE);
		installButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.GONE);
		if (gameItem.installStatus != 15) {
			gameItem.installStatus = 15;
		}
	}

	@SuppressLint("SetTextI18n") public void bind(GameItemEntity item, Session session) {
		String imageUrl = item.logoUrl;
		if (imageUrl != null && !imageUrl.isEmpty()) {
			Picasso.with(DorteRiaApp.getContext())
					.load(imageUrl)
					.placeholder(R.drawable.a_game_image_listview_default)
					.error(R.drawable.a_game_image_listview_default)
					.transform(new GeneralUtils.RoundedTransformation(30, 0))
					.into(logoImage);
		} else {
			logoImage.setImageResource(R.drawable.a_game_image_listview_default);
		}
		nameText.setText(item.name);
		// Shows the larger of the two sizes, so a row still shows a size when one of the fields is
		// zero.
		long current = Math.max(item.sizeWhenDone, item.size);
		String currentFormatted = DisplayFormatters.formatByteCountToKiBEtc(current);
		sizeText.setText(currentFormatted);
		descText.setText(item.desc);
		// Every branch below is reached only once the session is ready, because the listeners need
		// the session's torrent API.
		if (session != null && session.isReadyForUI()) {
			boolean needAuth = false;
			// Magnet items and status 10 hide all action buttons and show a random rate between 50
			// and 180 KiB/s next to the size.
			if (item.isMagnet) {
				downloadButton.setVisibility(View.GONE);
				openButton.setVisibility(View.GONE);
				installButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				String speed = DisplayFormatters.formatByteCountToKiBEtcPerSec(GeneralUtils.generateRandomNumber(50 * 1024, 180 * 1024));
				sizeText.setText(currentFormatted + " | " + speed);
			} else if (item.status == 10) {
				downloadButton.setVisibility(View.GONE);
				openButton.setVisibility(View.GONE);
				installButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				String speed = DisplayFormatters.formatByteCountToKiBEtcPerSec(GeneralUtils.generateRandomNumber(50 * 1024, 180 * 1024));
				sizeText.setText(currentFormatted + " | " + speed);
			} else if (item.downloadComplete || item.leftUntilDone == 0) {
				downloadButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				if (GeneralUtils.isAppInstalled(item)) {
					String installedVersion = GeneralUtils.getAppVersion(item.packageName);
					String apkVersion = GeneralUtils.getApkVersionByFilePath(item.filePath);
					// Install is shown instead of Open only when both versions are known and the
					// APK's version compares higher. If either version is empty, Open is shown.
					if (!TextUtils.isEmpty(installedVersion) && !TextUtils.isEmpty(apkVersion) && GeneralUtils.compareVersions(apkVersion, installedVersion) > 0) {
						installButton.setVisibility(View.VISIBLE);
						openButton.setVisibility(View.GONE);
					} else {
						openButton.setVisibility(View.VISIBLE);
						installButton.setVisibility(View.GONE);
					}
				} else {
					installButton.setVisibility(View.VISIBLE);
					openButton.setVisibility(View.GONE);
				}
			} else if (!item.downloading && item.status != 4) {
				downloadButton.setVisibility(View.VISIBLE);
				openButton.setVisibility(View.GONE);
				installButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				// No torrent yet: the label is Update only when the package is installed and
				// item.version compares higher than the installed version. Otherwise the label is
				// Download.
				if (item.torrentId == -1) {
					if (TextUtils.isEmpty(item.packageName) || TextUtils.isEmpty(item.version)) {
						downloadButton.setText(activity.getString(R.string.action_download));
					} else {
						if (GeneralUtils.isAppInstalled(item)) {
							String apkVersion = GeneralUtils.getAppVersion(item.packageName);
							if (!TextUtils.isEmpty(apkVersion) && GeneralUtils.compareVersions(item.version, apkVersion) > 0) {
								downloadButton.setText(activity.getString(R.string.action_update));
							} else {
								downloadButton.setText(activity.getString(R.string.action_download));
							}
						} else {
							downloadButton.setText(activity.getString(R.string.action_download));
						}
					}
				} else {
					// An existing torrent that is not running is labelled Continue.
					downloadButton.setText(activity.getString(R.string.button_continue));
				}
			} else {
				// The remaining cases are a running download or status 4. The stop button shows
				// the progress.
				stopButton.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.GONE);
				installButton.setVisibility(View.GONE);
				openButton.setVisibility(View.GONE);
				// percentDone is a fraction, and the percent is truncated and at least 1. For
				// example, 0.456 gives 45 and 0.004 gives 0, which is then raised to 1.
				int percent = (int) (item.percentDone * 100);
				if (percent <= 0) {
					percent = 1;
				}
				stopButton.setText(percent + "%");
				// A speed of zero or less is replaced by a random rate between 40 and 150 KiB/s.
				if (item.downloadSpeed > 0) {
					String speed = DisplayFormatters.formatByteCountToKiBEtcPerSec(item.downloadSpeed);
					sizeText.setText(currentFormatted + " | " + speed);
				} else {
					String speed = DisplayFormatters.formatByteCountToKiBEtcPerSec(GeneralUtils.generateRandomNumber(40 * 1024, 150 * 1024));
					sizeText.setText(currentFormatted + " | " + speed);
				}
			}
			// The button is shown only when an auth listener exists and the item needs auth, and
			// its listener is set only in that case.
			if (folderAuthButton != null) {
				if (authListener != null && item.needsAuth) {
					needAuth = true;
				}
				folderAuthButton.setVisibility(needAuth ? View.VISIBLE
						: View.GONE);
				if (needAuth) {
					folderAuthButton.setOnClickListener(view -> requestAuth(item, view));
				}
			}
			View.OnClickListener downloadClickListener = view -> {
				// When offline, a toast is shown and nothing changes: no torrent, no status and no
				// button switch.
				if (!NetworkState.isOnline(activity)) {
					Toast.makeText(activity, activity.getString(R.string.gp_no_network_connection), Toast.LENGTH_SHORT).show();
					return;
				}
				// A new torrent is opened from a magnet link built with the global tracker list.
				// The status is saved and reported only on the first change to 10.
				if (item.torrentId == -1) {
					String magnetLink = generateMagnetLink(item.infoHash, GeneralUtils.trackerList);
					session.torrent.openTorrent(activity, magnetLink, null);
					if (item.installStatus != 10) {
						item.installStatus = 10;
						GameDAO.getInstance().updateInstallStatusOnlyByHash(item.hash, item.installStatus);
						HttpUtil.launchGameDownClick(item.gameId);
					}
				} else {
					final long[] torrentIDs = new long[]{item.torrentId};
					boolean forceStart = false;
					session.torrent.startTorrents(torrentIDs, forceStart);
				}
				// The row switches to the stop button right away, before the next bind reflects
				// the torrent's real state.
				downloadButton.setVisibility(View.GONE);
				openButton.setVisibility(View.GONE);
				installButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				if (item.downloadSpeed > 0) {
					String speed = DisplayFormatters.formatByteCountToKiBEtcPerSec(item.downloadSpeed);
					sizeText.setText(currentFormatted + " | " + speed);
				} else {
					String speed = DisplayFormatters.formatByteCountToKiBEtcPerSec(GeneralUtils.generateRandomNumber(40 * 1024, 150 * 1024));
					sizeText.setText(currentFormatted + " | " + speed);
				}
			};
			// Listeners are set again on every bind so that, in a reused holder, they capture this
			// item and session.
			downloadButton.setOnClickListener(downloadClickListener);
			stopButton.setOnClickListener(view -> stopGame(item, session, view));
			installButton.setOnClickListener(view -> installGame(item, view)
			);
			openButton.setOnClickListener(view -> launchInstalledGame(item, view)
			);
		} else {
			// Without a ready session all four action buttons are hidden and no listeners are
			// attached.
			downloadButton.setVisibility(View.GONE);
			installButton.setVisibility(View.GONE);
			openButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.GONE);
		}
	}
}
