/*
 * Keeps a RecyclerView list of game entries in step with the torrents of the current session.
 * refreshDisplayList walks the session's torrent list, matches each torrent to an existing
 * GameItemEntity by hash, and copies status, progress, speed, size and torrent id into it. For
 * finished downloads it looks for the downloaded .apk and reads its package name and version.
 * Changed items are saved through GameDAO on a new background thread. Rows come from one layout,
 * and each is bound with the item and the session taken from the injected SessionGetter.
 */
package com.dorteria.android.client2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentActivity;

import com.dorteria.android.client.AndroidUtilsUI;
import com.dorteria.android.client.AuthRequestListener;
import com.dorteria.android.client.SessionGetter;
import com.dorteria.android.client.TorrentUtils;
import com.dorteria.android.client.session.Session;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;
import com.dorteria.android.util.FileUtils;
import com.dorteria.android.util.MapUtils;
import com.dorteria.android.util.PaulBurkeFileUtils;
import com.gamebox.v3.android.seduce.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GameListAdapter
		extends FlexibleRecyclerAdapter2<GameListAdapter, GameItemViewHolder, GameItemEntity>
		implements SessionGetter
{

	public final Context context;

	public final FragmentActivity activity;

	public final AuthRequestListener authRequestListener;

	public final SessionGetter sessionGetter;

	public GameListAdapter(FragmentActivity activity,  Context context, SessionGetter sessionGetter,
			FlexibleRecyclerView2.FlexibleRecyclerSelectionListener2<GameListAdapter, GameItemViewHolder, GameItemEntity> listener,
			AuthRequestListener authRequestListener) {
		super("GameListAdapter", listener);
		this.activity =activity;
		this.context =context;
		this.authRequestListener = authRequestListener;
		this.sessionGetter = sessionGetter;
	}

	private File getFileInDownloadDir(String fileName){
		// Calls getSession() without a null check, so it is only reached from refreshDisplayList
		// after the session has been checked.
		String downloadDir = sessionGetter.getSession().getSessionSettingsClone().getDownloadDir();
		return new File(downloadDir, fileName);
	}

	private static void updateGameInDatabase(String fileHash, GameItemEntity item) {
		GameDAO.getInstance().updateGameByHash(fileHash, item);
	}

	private static void updateGameStatusAndSizeInDatabase(String fileHash, GameItemEntity item) {
		GameDAO.getInstance().updateGameStatusAndSizeByHash(fileHash, item);
	}

	/**
	 * Returns null while there is no session, so the view holder's bind receives a null item in
	 * that state.
	 */
	public GameItemEntity getGameItem(int position) {
		if (sessionGetter.getSession() == null) {
			return null;
		}
		return getItem(position);
	}

	/**
	 * Uses -1 when there is no item at the position; getItemId passes this value on as the
	 * RecyclerView item id.
	 */
	public long getGameItemDbId(int position) {
		GameItemEntity gameItem = getItem(position);
		return gameItem == null ? -1 : gameItem.id;
	}

	/**
	 * Linear scan that returns the first item whose hash matches case-insensitively; a null
	 * fileHash matches nothing, because equalsIgnoreCase(null) is false.
	 */
	public GameItemEntity getItem(String fileHash) {
		final List<GameItemEntity> items = this.itemList;
		for (GameItemEntity item : items){
			if(item.hash != null && item.hash.equalsIgnoreCase(fileHash))
				return item;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return getGameItemDbId(position);
	}

	@Override
	public Session getSession() {
		return sessionGetter.getSession();
	}

	/**
	 * Torrents with no matching list item are skipped, and the list is never grown or shrunk here;
	 * only existing items are updated in place.
	 */
	public void refreshDisplayList() {
		Session session = sessionGetter.getSession();
		if (session == null || !session.isReadyForUI()){
			return;
		}

		LongSparseArray<Map<?, ?>> longSparseArray = session.torrent.getListAsSparseArray();
		int size = longSparseArray.size();
		if( size == 0 ){

			return;
		}
		for(int i = 0; i < size; i++){
			Map<?, ?> itemData = longSparseArray.valueAt(i);
			String hashString = MapUtils.getMapString(itemData, "hashString", null);
			GameItemEntity oldItem = getItem(hashString);
			if(hashString == null || oldItem == null) {
				continue;
			}

			boolean changed = false;

			oldItem.isMagnet =TorrentUtils.isMagnetTorrent(itemData);
			// magnet without loaded metadata yet: nothing to update
			if (MapUtils.getMapInt(itemData, "status", 0)
					== 0 && oldItem.isMagnet) {
				continue;
			}

			// Magnet items that have passed the check above get status 10 and are always treated
			// as changed, so each refresh saves them again.
			if(oldItem.isMagnet){
				oldItem.status = 10;
				changed = true;
			}else{
				int status = MapUtils.getMapInt(itemData, "status", 0);
				changed = oldItem.status != status;
				oldItem.status = status;
			}

			oldItem.downloading = TorrentUtils.canStop(itemData, session);


			float newPercentDone = TorrentUtils.getPercentDone(itemData);
			// Progress only moves forward: if 0.4 is stored and the torrent reports 0.3, the item
			// keeps 0.4.
			if (newPercentDone > oldItem.percentDone) {
				oldItem.percentDone = newPercentDone;
			}

			// A missing key gives -1, which keeps downloadComplete false further down.
			oldItem.leftUntilDone = MapUtils.getMapLong(itemData, "leftUntilDone", -1);
			oldItem.downloadSpeed = MapUtils.getMapLong(itemData, "rateDownload", 0);
			oldItem.needsAuth = MapUtils.getMapBoolean(itemData, "needsAuth", false);

			long id = MapUtils.getMapLong(itemData, "id",
					-1);
			if( id != oldItem.torrentId) {
				oldItem.torrentId = id;
				changed = true;
			}


			long newSizeWhenDone = MapUtils.getMapLong(itemData,
					"sizeWhenDone", -1);
			if (newSizeWhenDone != oldItem.sizeWhenDone) {
				oldItem.sizeWhenDone = newSizeWhenDone;
				changed = true;
			}

			// Complete only when exactly zero bytes remain, so the -1 default never counts as
			// finished.
			oldItem.downloadComplete = oldItem.leftUntilDone == 0;

			/**
			 *  解析下载文件名
			 */
			if (oldItem.downloadComplete && (TextUtils.isEmpty(oldItem.packageName) || TextUtils.isEmpty(oldItem.filePath))) {
				// The file search runs only when there is no stored path or the stored file is
				// gone, so a valid earlier path is kept.
				if (TextUtils.isEmpty(oldItem.filePath) || !new File(oldItem.filePath).exists()){
					List<?> filesList = MapUtils.getMapList(itemData, "files", null);

					if (filesList != null && filesList.size() > 0) {
						for (Object fileObj : filesList) {
							if (!(fileObj instanceof Map)) {
								continue;
							}
							Map<?, ?> fileMap = (Map<?, ?>) fileObj;

							String fullPath = MapUtils.getMapString(fileMap, "fullPath", null);
							if (TextUtils.isEmpty(fullPath)) {
								continue;
							}
							String name = MapUtils.getMapString(fileMap, "name", null);
							if (TextUtils.isEmpty(name)) {
								continue;
							}

							// A content URI is turned into a filesystem path before the existence
							// check.
							if (FileUtils.isContentPath(fullPath)) {
								Uri uri = Uri.parse(fullPath);
								fullPath = PaulBurkeFileUtils.getPath(context, uri);
							}
							File file = new File(fullPath);
							// If the reported path does not exist, it falls back to the file name
							// inside the session download directory.
							if (!file.exists()) {
								file = getFileInDownloadDir(name);
								fullPath = file.getAbsolutePath();
							}

							// Accepts only an existing regular file ending in .apk, and the first
							// such file in the torrent's list wins.
							if (!file.exists() || !file.isFile() || TextUtils.isEmpty(fullPath) || !fullPath.toLowerCase().endsWith(".apk")) {
								continue;
							}
							oldItem.filePath = fullPath;
							oldItem.fileName = name;
							changed = true;
							break;
						}
					}

				}

				/**
				 * 如果文件路径存在，则直接解析包名
				 */
				if( !TextUtils.isEmpty ( oldItem.filePath ) ){
					File packageFile =new File(oldItem.filePath);
					if(packageFile.exists() && packageFile.isFile()){
						String packageName = GeneralUtils.getPackageNameByGameItem(oldItem);
						if(TextUtils.isEmpty(packageName) == false){
							oldItem.packageName = packageName;
							oldItem.apkVersion = GeneralUtils.getApkVersionByFilePath(oldItem.filePath);
							// downState 20 marks the download as reported, so
							// launchGameDownComplete is sent once per item and not on every
							// refresh.
							if (oldItem.downState != 20){
								oldItem.downState = 20;
								HttpUtil.launchGameDownComplete(oldItem.gameId);
							}
							changed = true;
						}
					}
				}
			}

			if (changed) {
				new Thread(() -> updateGameInDatabase(hashString, oldItem)).start();
			}else{
				// An unchanged item in status 4 still has its status and size saved, through the
				// narrower DAO update.
				if(oldItem.status == 4) {
					new Thread(() -> updateGameStatusAndSizeInDatabase(hashString,
							oldItem)).start();
				}
			}

		}
		// One invalidation after the whole loop, not one per item.
		notifyDataSetInvalidated();
	}

	@Override
	public void onBindFlexibleViewHolder(GameItemViewHolder holder, int position) {
		holder.bind(getGameItem(position),sessionGetter.getSession());
	}

	@Override
	public GameItemViewHolder onCreateFlexibleViewHolder(ViewGroup parent, LayoutInflater inflater, int viewType) {
		View v = AndroidUtilsUI.requireInflate(inflater, R.layout. row_torrent_list2, parent, false);
		return new GameItemViewHolder(activity, this, v,authRequestListener);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

}
