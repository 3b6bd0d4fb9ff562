/*
 * Shows one banner image per game item in a RecyclerView and turns a tap on a banner into an
 * action chosen by the item's state. A completed download launches the game if it is installed and
 * otherwise starts the APK install. A download that is not running is started or resumed through
 * the session's torrent API. Magnet items ignore taps. The first install or download tap also
 * records a status in GameDAO and reports it through HttpUtil.
 */
package com.dorteria.android.client2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteria.android.client.DorteRiaApp;
import com.dorteria.android.client.SessionGetter;
import com.dorteria.android.client.session.Session;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;
import com.gamebox.v3.android.seduce.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GameBannerAdapter
    extends RecyclerView.Adapter<GameBannerAdapter.BannerViewHolder>
{
	public final FragmentActivity activity;

	public final Context context;

	public final SessionGetter sessionGetter;

	/**
	 * Starts as an empty list, so the count is zero until setItems is called.
	 */
	public List<GameItemEntity> items = new ArrayList<>();

	public GameBannerAdapter(FragmentActivity activity, Context context, SessionGetter sessionGetter) {
		this.activity = activity;
		this.context = context;
		this.sessionGetter = sessionGetter;
	}

	/**
	 * Taps on a download whose status is 4 or that is already downloading do nothing.
	 */
	private void handleBannerClick(GameItemEntity item, View view) {
		if (!item.isMagnet) {
			if (item.downloadComplete) {
				if (GeneralUtils.isAppInstalled(item)) {
					String packageName = GeneralUtils.getPackageNameByGameItem(item);
					GeneralUtils.launchApp(packageName);
				} else {
					GeneralUtils.installApk(activity, item.filePath);
					// The status is saved and reported only when it changes, so repeated install
					// taps send one report.
					if (item.installStatus != 25) {
						item.installStatus = 25;
						GameDAO.getInstance().updateInstallStatusOnlyByHash(item.hash, item.installStatus);
						HttpUtil.launchGameInstall(item.gameId);
					}
				}
			} else if (item.status != 4 && !item.downloading) {
				// A torrentId of -1 means no torrent exists yet, so one is opened from
				// item.infoHash, passed as is without trackers. Otherwise the existing torrent is
				// resumed without forcing it.
				if (item.torrentId == -1) {
					Session session = sessionGetter.getSession();
					session.torrent.openTorrent(activity, item.infoHash, null);
					if (item.installStatus != 10) {
						item.installStatus = 10;
						GameDAO.getInstance().updateInstallStatusOnlyByHash(item.hash, item.installStatus);
						HttpUtil.launchGameDownClick(item.gameId);
					}
				} else {
					final long[] torrentIDs = new long[]{item.torrentId};
					boolean forceStart = false;
					final Session session = sessionGetter.getSession();
					session.torrent.startTorrents(torrentIDs, forceStart);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Marks every current position as changed rather than calling notifyDataSetChanged.
	 */
	public void notifyDataSetInvalidated() {
		notifyItemRangeChanged(0, getItemCount());
	}

	/**
	 * Only replaces the reference and sends no notification, so callers must notify the adapter
	 * afterwards. A null list would make getItemCount throw.
	 */
	public void setItems(List<GameItemEntity> items) {
		this.items = items;
	}

	@Override
	public void onBindViewHolder(BannerViewHolder holder, int position) {
		GameItemEntity bannerItem = items.get(position);
		String imageUrl = bannerItem.bannerUrl;
		if (imageUrl != null && !imageUrl.isEmpty()) {
			Picasso.with(DorteRiaApp.getContext())
					.load(imageUrl)
					.placeholder(R.drawable.a_game_image_banner_default)
					.error(R.drawable.a_game_image_banner_default)
					.transform(new GeneralUtils.RoundedTransformation(30, 0))
					.into(holder.bannerImage);
		} else {
			holder.bannerImage.setImageResource(R.drawable.a_game_image_banner_default);
		}
		// The listener is set again on every bind because holders are reused, and each listener
		// captures the item at this position.
		holder.bannerImage.setOnClickListener(view -> handleBannerClick(bannerItem, view));
	}

	@Override public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.banner_item_view2, parent, false);
		return new BannerViewHolder(view);
	}

	public class BannerViewHolder
			extends RecyclerView.ViewHolder
	{
		public final ImageView bannerImage;

		public BannerViewHolder(View itemView) {
			super(itemView);
			bannerImage = itemView.findViewById(R.id.bannerImage);
		}
	}
}
