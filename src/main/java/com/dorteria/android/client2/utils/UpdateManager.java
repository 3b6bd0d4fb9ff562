/*
 * Checks the server for a newer client, then downloads and installs it. CheckUpdate posts an
 * update request whose response UpdateCheckCallback hands to downloadAndInstall, which records the
 * update details in preferences, enqueues the APK with the system DownloadManager and registers a
 * one-shot receiver. When that receiver sees its own download finish, it passes the file to
 * GeneralUtils.installApk, which may first route the user through permission screens.
 */
package com.dorteria.android.client2.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorteria.android.client.DorteRiaApp;
import com.gamebox.v3.android.seduce.R;

import java.io.File;

public abstract class UpdateManager {

    public static void CheckUpdate(Activity activity) {
        ApiUpdateChecker updateCheck = new ApiUpdateChecker();
        String requestJson = updateCheck.build();
        // The request goes to whichever base URL HttpUtil's rotating index currently selects.
        HttpUtil.postAsync("%s/mb/api", requestJson, new UpdateCheckCallback(activity));
    }



    public static void downloadAndInstall(Activity activity, ApiUpdateCheckerACK response_checkUpdate) {
        // 将新版本链接存入SharedPreferences，然后等待下载完毕自动安装
        GeneralUtils.setUpdatedUrl(DorteRiaApp.getContext(), response_checkUpdate.url);
        GeneralUtils.setUpdatedVersionCode(DorteRiaApp.getContext(), response_checkUpdate.versionCode);
        GeneralUtils.setUpdatedForceCode(DorteRiaApp.getContext(), response_checkUpdate.forceCode);

        DownloadManager _downloadManager = (DownloadManager) DorteRiaApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(response_checkUpdate.url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setTitle(DorteRiaApp.getContext().getResources().getString(R.string.save_content, TextUtils.htmlEncode(DorteRiaApp.getContext().getResources().getString(R.string.app_name))));
        request.setDescription(DorteRiaApp.getContext().getResources().getString(R.string.action_download));
        // Same path as the destination set below, so the receiver can find the finished download
        // there.
        final File apkFile = GeneralUtils.getUpdatedApkFile();
        if (apkFile.exists()) { // apk已经存在
            // Removing a leftover file first means the path checked after completion holds only
            // this download.
            if (!apkFile.delete()) { // 删除旧文件。
                Log.e("UpdateManager", "Failed to delete existing APK file.");
            }
        }
        //下载保存路径
        request.setDestinationInExternalFilesDir(DorteRiaApp.getContext(), null, "app-update_gamep.apk");
        //下载时通知栏显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // This id picks out this download among all completion broadcasts.
        final long Download_ID = _downloadManager.enqueue(request);

        final IntentFilter iFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // 下载完成广播：下载的是本任务时安装apk
        final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // ACTION_DOWNLOAD_COMPLETE fires for every download on the device, so only the
                // matching id is acted on, and the receiver then unregisters itself.
                if (downId == Download_ID) {  //检查下载是否完成
                    DorteRiaApp.getContext().unregisterReceiver(this);
                    if (apkFile.exists()) {
                        //安装apk
                        String localPath = apkFile.getAbsolutePath();
                        // If a permission step stops installApk early, nothing here tries again;
                        // the file stays at the fixed path.
                        GeneralUtils.installApk(activity, localPath);
                    }
                }
            }
        };
        // 动态注册安装apk广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and newer take an explicit export flag; exported lets the system download
            // service's broadcast reach this receiver.
            DorteRiaApp.getContext().registerReceiver(downloadReceiver, iFilter, Context.RECEIVER_EXPORTED);
        } else {
            DorteRiaApp.getContext().registerReceiver(downloadReceiver, iFilter);
        }
    }


}
