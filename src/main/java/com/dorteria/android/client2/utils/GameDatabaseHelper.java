/*
 * Opens the app's single SQLite database through one lazily created helper and defines its schema:
 * a games table keyed by a unique hash that holds catalog, download and install state, and a
 * trackers table of unique URLs. onCreate builds both tables on a fresh database, while onUpgrade
 * only adds the packageVersion column to databases created before an older version threshold.
 * Schema failures are swallowed in both, so a failing statement leaves the tables partly set up
 * and no error reaches the caller.
 */
package com.dorteria.android.client2.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorteria.android.client.DorteRiaApp;

public class GameDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a partly
     * constructed helper.
     */
    public static volatile GameDatabaseHelper instance;

    private GameDatabaseHelper(Context context) {
        // This version constant drives SQLiteOpenHelper: raising it makes the framework call
        // onUpgrade with the stored old version on the next open.
        super(context, "GameDatabase.db", null, 20251218);
    }

    public static GameDatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (GameDatabaseHelper.class) {
                if (instance == null) {
                    instance = new GameDatabaseHelper(DorteRiaApp.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db == null) return;

        // 创建主游戏表（单表存储所有游戏信息）
        try {
            // hash is NOT NULL and UNIQUE, so inserting a second row with the same hash fails
            // unless the caller picks a conflict strategy.
            String gameTableSql = "CREATE TABLE IF NOT EXISTS games ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT NOT NULL,"               // 游戏名称
                    + "hash TEXT NOT NULL UNIQUE,"        // 游戏hash（唯一标识）
                    + "logo TEXT,"                        // 游戏logo地址
                    + "game_desc TEXT,"                   // 游戏描述
                    + "size INTEGER,"                     // 游戏大小（字节）
                    + "magnet TEXT,"                      // 游戏磁力地址
                    + "gameId INTEGER,"                   // 游戏ID
                    + "torrentID INTEGER,"                // BT库对应种子ID
                    + "createTime TEXT,"                  // 创建时间戳
                    + "filename TEXT,"                    // 本地文件名称
                    + "filepath TEXT,"                    // 本地文件地址
                    + "packageName TEXT,"                 // APK包名
                    + "packageVersion TEXT,"              // APK版本
                    + "torrentSize INTEGER,"              // 下载任务大小（字节）
                    + "leftUntilDoneSize INTEGER,"              // 剩余下载大小
                    + "percentDone FLOAT,"               // 当前下载大小 百分比
                    + "status INTEGER,"                   // 种子当前状态
                    + "btPriority INTEGER,"               // 优先级
                    + "completedTime TEXT,"               // 下载完成时间
                    + "retryTime INTEGER,"               // 重试次数
                    + "installStatus INTEGER,"               // 安装状态
                    + "isBanner INTEGER,"               // 是否是banner
                    + "bannerImgageUrl TEXT,"               // 标题banner的图片地址
                    + "bannerTitle TEXT,"               // 标题banner的名称
                    + "ext1 TEXT,"
                    + "ext2 TEXT,"
                    + "ext3 INTEGER,"
                    + "ext4 INTEGER,"
                    + "extJSON TEXT"                       // 扩展JSON
                    + ");";
            // If this statement throws, the catch below also skips the index and the trackers
            // table.
            db.execSQL(gameTableSql);

            // 创建索引（按hash快速查询）
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_games_hash ON games (hash);");


            // 创建tracker表
            String trackerTable = "CREATE TABLE IF NOT EXISTS trackers (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +  // 主键
                    "url TEXT NOT NULL UNIQUE, " +               // tracker地址（唯一）
                    "ext1 TEXT, " +                              // 预留扩展字段1
                    "ext2 TEXT, " +                              // 预留扩展字段2
                    "ext3 INTEGER, " +                           // 预留扩展字段3
                    "ext4 INTEGER, " +                           // 预留扩展字段4
                    "extJSON TEXT" +                      // 预留扩展JSON
                    ");";
            // url is UNIQUE, so each tracker address can be stored only once.
            db.execSQL(trackerTable);

        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) return;

        // 版本升级：添加新字段
        if (oldVersion < 20250411) {
            // Databases created at or after the threshold already got packageVersion from
            // onCreate, so the ALTER runs only on older ones; a failing ALTER, such as a duplicate
            // column, is ignored.
            try {
                db.execSQL("ALTER TABLE games ADD COLUMN packageVersion TEXT");
            } catch (Throwable ignored) {
            }
        }
    }
}
