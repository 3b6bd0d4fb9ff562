/*
 * Plain mutable record with public fields and no logic. GameListFragment takes these rows from
 * GeneralUtils.gameList, and isBanner picks which rows also go to the banner strip.
 */
package com.dorteria.android.client2;

/**
 * One game: the catalog fields, the stored download state and the state merged from the session.
 */
public class GameItemEntity {
	public long id;
	public int gameId;
	public String name;
	public String hash;
	/** The catalog's magnet field: an info hash or a magnet link. */
	public String infoHash;
	public String logoUrl;
	public String desc;
	public long size;
	public String packageName;
	/** The catalog's packageVersion. */
	public String version;
	public boolean isBanner;
	public String bannerUrl;
	public String bannerTitle;
	/** -1 until a torrent is added. */
	public long torrentId = -1;
	public int status;
	public int installStatus;
	public int downState;
	public String fileName;
	public String filePath;
	public String apkVersion;
	public boolean needsAuth;
	public float percentDone;
	public long downloadSpeed;
	/** -1 until the session reports it, so a fresh game is not complete. */
	public long leftUntilDone = -1;
	public boolean downloadComplete;
	public long sizeWhenDone;
	public boolean downloading;
	public boolean isMagnet;
}
