/*
 * Reads and writes the games and trackers tables through the writable database of
 * GameDatabaseHelper's singleton. The catalog arrives through saveInitData. Download progress and
 * install state are then written per game by the update methods, which match rows by hash without
 * regard to case and return the number of rows changed (0 when no game has that hash). getAllGames
 * maps every column back into a GameItemEntity, turning NULLs into defaults. getTrackers lists the
 * tracker URLs. Both return rows in id order.
 */
package com.dorteria.android.client2.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorteria.android.client2.GameItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Games and trackers in GameDatabaseHelper's tables. The helper is looked up on every call.
 */
public class GameDAO {
    /**
     * Built eagerly and holding no database of its own, so the instance stays usable when the
     * helper singleton is replaced.
     */
    private static final GameDAO instance = new GameDAO();

    /** The core reports lower-case hashes; the catalog may not. */
    private static final String BY_HASH = "hash = ? COLLATE NOCASE";

    public static GameDAO getInstance() {
        return instance;
    }

    /**
     * The helper is fetched again on every call, so a replaced instance, as the tests make by
     * clearing GameDatabaseHelper.instance, is picked up without a restart.
     */
    private static SQLiteDatabase db() {
        return GameDatabaseHelper.getInstance().getWritableDatabase();
    }

    public List<GameItemEntity> getAllGames() {
        List<GameItemEntity> games = new ArrayList<>();
        // Passing null columns selects all of them. Ordering by id gives insertion order, so the
        // first game of the first stored catalog comes first.
        try (Cursor c = db().query("games", null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                GameItemEntity g = new GameItemEntity();
                g.id = c.getLong(c.getColumnIndexOrThrow("id"));
                // num turns a NULL column into the default given; the int casts keep only the low
                // 32 bits of larger values.
                g.gameId = (int) num(c, "gameId", 0);
                g.name = c.getString(c.getColumnIndexOrThrow("name"));
                g.hash = c.getString(c.getColumnIndexOrThrow("hash"));
                g.infoHash = c.getString(c.getColumnIndexOrThrow("magnet"));
                g.logoUrl = c.getString(c.getColumnIndexOrThrow("logo"));
                g.desc = c.getString(c.getColumnIndexOrThrow("game_desc"));
                g.size = num(c, "size", 0);
                g.packageName = c.getString(c.getColumnIndexOrThrow("packageName"));
                g.version = c.getString(c.getColumnIndexOrThrow("packageVersion"));
                g.isBanner = num(c, "isBanner", 0) != 0;
                g.bannerUrl = c.getString(c.getColumnIndexOrThrow("bannerImgageUrl"));
                g.bannerTitle = c.getString(c.getColumnIndexOrThrow("bannerTitle"));
                // A NULL torrentID or leftUntilDoneSize reads as -1, while the other NULL numbers
                // read as 0.
                g.torrentId = num(c, "torrentID", -1);
                g.fileName = c.getString(c.getColumnIndexOrThrow("filename"));
                g.filePath = c.getString(c.getColumnIndexOrThrow("filepath"));
                g.sizeWhenDone = num(c, "torrentSize", 0);
                g.leftUntilDone = num(c, "leftUntilDoneSize", -1);
                g.percentDone = c.getFloat(c.getColumnIndexOrThrow("percentDone"));
                g.status = (int) num(c, "status", 0);
                g.installStatus = (int) num(c, "installStatus", 0);
                games.add(g);
            }
        }
        return games;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column the table lacks. isNull
     * is checked first so that NULL maps to nullValue and not to whatever getLong returns.
     */
    private static long num(Cursor c, String column, long nullValue) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? nullValue : c.getLong(i);
    }

    public List<String> getTrackers() {
        List<String> trackers = new ArrayList<>();
        // Only the url column is requested, so index 0 is the url.
        try (Cursor c = db().query("trackers", new String[]{"url"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                trackers.add(c.getString(0));
            }
        }
        return trackers;
    }

    /**
     * Adds the games new by hash, updates only the catalog fields of stored ones (their download
     * and install state stays) and replaces the trackers, all in one transaction.
     */
    public void saveInitData(ApiPtInitDataACK ack) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (GameItemEntity g : ack.games) {
                // Only catalog fields go in, so an existing row keeps its torrent, file, progress
                // and install columns.
                ContentValues v = new ContentValues();
                v.put("name", g.name);
                v.put("logo", g.logoUrl);
                v.put("game_desc", g.desc);
                v.put("size", g.size);
                v.put("magnet", g.infoHash);
                v.put("gameId", g.gameId);
                v.put("packageName", g.packageName);
                v.put("packageVersion", g.version);
                v.put("isBanner", g.isBanner ? 1 : 0);
                v.put("bannerImgageUrl", g.bannerUrl);
                v.put("bannerTitle", g.bannerTitle);
                // update returns the number of rows changed. 0 means no stored hash matches in any
                // letter case, so hash is added and the row is inserted. For example, a catalog
                // hash "ABC" updates a stored "abc" and does not add a second row.
                if (db.update("games", v, BY_HASH, new String[]{g.hash}) == 0) {
                    v.put("hash", g.hash);
                    db.insert("games", null, v);
                }
            }
            // Trackers are replaced as a whole, and a catalog with no trackers empties the table.
            // Stored games missing from the catalog are never removed here.
            db.delete("trackers", null, null);
            for (String url : ack.trackers) {
                ContentValues v = new ContentValues();
                v.put("url", url);
                // CONFLICT_IGNORE skips a row that breaks a table constraint instead of failing
                // the transaction.
                db.insertWithOnConflict("trackers", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Without this mark, endTransaction rolls back every change. That is what happens when
            // an update or insert above throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Changes installStatus only, leaving download state and file paths as they are.
     */
    public int updateInstallStatusOnlyByHash(String hash, int status) {
        ContentValues v = new ContentValues();
        v.put("installStatus", status);
        return db().update("games", v, BY_HASH, new String[]{hash});
    }

    /**
     * Matches on the hash argument, not item.hash. It writes the progress columns plus torrent id,
     * file name, file path, packageName and installStatus.
     */
    public int updateGameByHash(String hash, GameItemEntity item) {
        ContentValues v = downloadState(item);
        v.put("torrentID", item.torrentId);
        v.put("filename", item.fileName);
        v.put("filepath", item.filePath);
        v.put("packageName", item.packageName);
        v.put("installStatus", item.installStatus);
        return db().update("games", v, BY_HASH, new String[]{hash});
    }

    /**
     * Writes only the four progress columns, so install state, file paths and packageName are
     * untouched.
     */
    public int updateGameStatusAndSizeByHash(String hash, GameItemEntity item) {
        return db().update("games", downloadState(item), BY_HASH, new String[]{hash});
    }

    /**
     * Shared by both update methods so that progress always goes to the same four columns.
     */
    private static ContentValues downloadState(GameItemEntity item) {
        ContentValues v = new ContentValues();
        v.put("status", item.status);
        v.put("torrentSize", item.sizeWhenDone);
        v.put("leftUntilDoneSize", item.leftUntilDone);
        v.put("percentDone", item.percentDone);
        return v;
    }
}
