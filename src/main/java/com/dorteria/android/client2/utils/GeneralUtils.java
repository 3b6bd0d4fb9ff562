/*
 * Static helpers shared across the client: resolving a game's package name from its stored fields
 * or its APK, checking installs and launching apps, walking the install flow through permission
 * screens, and storing request times, update details and a device UUID in the APP_UUID_Prefs
 * preferences file. performRequest reads the time saved by saveCurrentRequestTime to allow at most
 * one init-data request per day, and the update getters and setters keep the URL, version and
 * force code written by UpdateManager. It also parses version strings and magnet links and
 * supplies a Picasso transformation that rounds bitmap corners.
 */
package com.dorteria.android.client2.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dorteria.android.client.DorteRiaApp;
import com.dorteria.android.client2.GameItemEntity;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GeneralUtils {
    /**
     * Static and never assigned here, so null until a caller sets it.
     */
    public static List<GameItemEntity> gameList;
    public static List<String> trackerList;


    /**
     * Prefers the stored packageName, otherwise parses the downloaded APK at filePath; returns
     * null for a null item or when neither source yields a name.
     */
    public static String getPackageNameByGameItem(GameItemEntity gameItemEntity) {
        if (gameItemEntity != null) {
            if (!TextUtils.isEmpty(gameItemEntity.packageName)) {
                return gameItemEntity.packageName;
            }

            if (!TextUtils.isEmpty(gameItemEntity.filePath)) {
                PackageManager pm = DorteRiaApp.getContext().getPackageManager();
                if (pm != null) {
                    // Reads the archive without installing it; a missing or unparsable file gives
                    // null info and so a null result.
                    PackageInfo info = pm.getPackageArchiveInfo(gameItemEntity.filePath, PackageManager.GET_ACTIVITIES);
                    if (info != null) {
                        return info.packageName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The name comes from getPackageNameByGameItem, so an item without a stored package name can
     * still be checked through its APK file.
     */
    public static boolean isAppInstalled(GameItemEntity gameItemEntity) {
        boolean isInstalled = false;

        String packageName = getPackageNameByGameItem(gameItemEntity);
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = DorteRiaApp.getContext().getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        // 包存在且应用未被禁用
                        if (packageInfo.applicationInfo != null
                                && packageInfo.applicationInfo.enabled
                        ) {
                            isInstalled = true;
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                    // 包不存在
                }
            }
        }
        return isInstalled;
    }

    // 辅助方法：启动应用
    public static void launchApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) return;
        // getLaunchIntentForPackage gives null for a package with no launcher activity, in which
        // case nothing is started.
        Intent intent = DorteRiaApp.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is needed because the activity is started from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DorteRiaApp.getContext().startActivity(intent);
        }
    }


    // 辅助方法：安装APK
    public static void installApk(@NonNull Activity activity, String apkFilePath) {
        if (TextUtils.isEmpty(apkFilePath)) {
            return;
        }

        File file = new File(apkFilePath);
        if (!file.exists()) {
            return;
        }
        // 请求查询所有应用包的权限
        if (requestQueryAllPackagesPermission(activity)) {
            return;
        }

        // 请求安装未知来源
        if (requestCanRequestPackageInstalls()) {
            return;
        }

        installApkFileApp(file);
    }

    /**
     * Returns true only when it has just asked for the permission on Android 11 and newer; the
     * answer arrives in the activity's permission result callback with request code 1001.
     */
    private static boolean requestQueryAllPackagesPermission(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.QUERY_ALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.QUERY_ALL_PACKAGES},
                        1001); // 自定义请求码
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true after opening the per-app unknown-sources settings screen, on Android 8 and
     * newer when this app may not yet request package installs.
     */
    private static boolean requestCanRequestPackageInstalls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = DorteRiaApp.getContext().getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                //没有安装权限的话，需要去打开手机安装应用的未知来源权限界面，引导用户开启权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                Uri packageUri = Uri.parse("package:" + DorteRiaApp.getContext().getPackageName());
                intent.setData(packageUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DorteRiaApp.getContext().startActivity(intent);
                return true;
            }
        }
        return false;
    }

    private static void installApkFileApp(File file) {
        Intent intent = new Intent();
        Uri uri;
        //版本在7.0以上是不能直接通过uri访问的
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数2:清单文件中provider节点里面的authorities ;  参数3:共享的文件
            uri = FileProvider.getUriForFile(DorteRiaApp.getContext(), "com.gamebox.v3.android.seduce.fileprovider", file);
            // getUriForFile above throws IllegalArgumentException when the authority matches no
            // declared provider or the file lies outside the provider's shared paths.
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // 设置intent的data和Type属性。
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        //跳转
        DorteRiaApp.getContext().startActivity(intent);
    }


    /**
     * Stores the time under the key performRequest reads, starting a new one-day wait.
     */
    public static void saveCurrentRequestTime(Context context) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastRequestTime_InitData", currentTime);
        editor.apply();
    }


    // 清除缓存的上次请求时间
    public static void clearCurrentRequestTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writing 0 makes the elapsed time far more than a day, so the next performRequest returns
        // true.
        editor.putLong("lastRequestTime_InitData", 0);
        editor.apply();
    }

    public static long getLastRequestTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved yet.
        return prefs.getLong("lastRequestTime_InitData", 0);
    }

    // 距上次请求超过一天才重新请求
    public static boolean performRequest(Context context) {
        long lastRequestTime = getLastRequestTime(context);
        long currentTime = System.currentTimeMillis();
        long timeDifference = currentTime - lastRequestTime;
        // Example: a time saved 23 hours ago gives a difference below DAY_IN_MILLIS and false;
        // with the default 0 the difference is the whole current epoch time and true.
        return timeDifference >= DateUtils.DAY_IN_MILLIS;
    }


    public static int getUpdatedVersionCode(Context context) {
        // Defaults to 0 when no update was recorded; UpdateManager.downloadAndInstall writes it.
        return context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE).getInt("key_updateed_version_code", 0);
    }

    public static void setUpdatedVersionCode(Context context, int version_code) {
        SharedPreferences prefs = context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_updateed_version_code", version_code);
        editor.apply();
    }

    public static int getUpdatedForceCode(Context context) {
        return context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE).getInt("key_updateed_force_code", 0);
    }

    public static void setUpdatedForceCode(Context context, int force_code) {
        SharedPreferences prefs = context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_updateed_force_code", force_code);
        editor.apply();
    }

    public static String getUpdatedUrl(Context context) {
        return context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE).getString("key_updateed_url", null);
    }

    public static void setUpdatedUrl(Context context, String updated_url) {
        SharedPreferences prefs = context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_updateed_url", updated_url);
        editor.apply();
    }


    @NonNull
    public static File getUpdatedApkFile() {
        // The file name must match the destination name UpdateManager gives the download request,
        // since its receiver checks this File before installing.
        return new File(DorteRiaApp.getContext().getExternalFilesDir(null), "app-update_gamep.apk");
    }

    // 生成指定范围内的随机数
    public static int generateRandomNumber(int minValue, int maxValue) {
        Random random = new Random();
        // Both bounds are inclusive: (3, 5) gives nextInt(3) + 3, so 3, 4 or 5; a maxValue below
        // minValue makes nextInt throw IllegalArgumentException.
        return random.nextInt(maxValue - minValue + 1) + minValue;
    }



    /**
     * Returns negative, zero or positive as v1 is lower, equal or higher; an empty input or any
     * exception, such as a part with no digits at all, yields 0.
     */
    public static int compareVersions(String v1, String v2) {
        if (TextUtils.isEmpty(v1) || TextUtils.isEmpty(v2)) {
            return 0;
        }

        try {
            // 按点号拆分版本号
            String[] parts1 = v1.split("\\.");
            String[] parts2 = v2.split("\\.");

            int length = Math.max(parts1.length, parts2.length);

            for (int i = 0; i < length; i++) {
                // 逐部分提取数字部分并清理非数字字符，缺少的部分按0处理
                int num1 = (i < parts1.length) ? Integer.parseInt(parts1[i].replaceAll("[^\\d]", "")) : 0;
                int num2 = (i < parts2.length) ? Integer.parseInt(parts2[i].replaceAll("[^\\d]", "")) : 0;

                if (num1 != num2) {
                    // The result is the numeric difference of the first unequal part, not only its
                    // sign, so "3" against "1" gives 2.
                    return num1 - num2; // 返回不同的版本号之差
                }
            }
        } catch (Exception ignore) {
        }

        return 0; // 版本号相同
    }


    // 从磁力号中提取 Hash 值 提取法一
    public static String extractHashFromMagnet(String magnet) {
        String hash = null;
        // Takes the whole run of letters and digits after the btih marker, of any length; returns
        // null when the marker is absent, and a null magnet makes matcher throw.
        Pattern hashPattern = Pattern.compile("xt=urn:btih:([a-zA-Z0-9]+)");
        Matcher matcher = hashPattern.matcher(magnet);
        if (matcher.find()) {
            hash = matcher.group(1);
        }
        return hash;
    }

    public static String getApkVersionByFilePath(String filePath) {
        String apkVersionName = null;
        if (!TextUtils.isEmpty(filePath)) {
            PackageManager pm = DorteRiaApp.getContext().getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_META_DATA);
                if (info != null) {
                    apkVersionName = info.versionName;
                }
            }
        }
        return apkVersionName;
    }

    /**
     * Returns the versionName of an installed package, or null when the name is empty or the
     * package is not installed.
     */
    public static String getAppVersion(String packageName) {
        String apkVersionName = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = DorteRiaApp.getContext().getPackageManager();
                if (pm != null) {
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    if (info != null) {
                        apkVersionName = info.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return apkVersionName;
    }

    public static String getChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the CHANNEL meta-data entry; null when the manifest has no meta-data or that
            // entry is absent or not a string.
            if (appInfo.metaData != null) {
                return appInfo.metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stored value stays the same across launches until the app's preferences are cleared.
     */
    public static String getConstantUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_UUID_Prefs", Context.MODE_PRIVATE);
        // 尝试从本地存储中读取 UUID
        String uniqueID = prefs.getString("unique_id", null);
        // 如果 UUID 不存在，则生成一个新的 UUID，并存储在 SharedPreferences 中
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("unique_id", uniqueID);
            editor.apply();
        }
        return uniqueID;
    }


    // 从磁力号中提取 Hash 值 提取法二
    public static String extractHash(String magnetLink) {
        String hash = null;
        // 使用正则表达式匹配哈希值
        Pattern pattern = Pattern.compile("urn:btih:([a-zA-Z0-9]{40})");
        Matcher matcher = pattern.matcher(magnetLink);
        if (matcher.find()) {
            hash = matcher.group(1);
        }
        return hash;
    }

    // 从磁力号中提取 Hash 值 提取法三
    public static String extractHashFromMagnet2(String magnetLink) {
        // Takes everything after the marker up to the next '&' or the end of the string, so
        // characters other than letters and digits are kept too.
        int keyIndex = magnetLink.indexOf("xt=urn:btih:");
        int startIndex = keyIndex + "xt=urn:btih:".length();
        int endIndex = magnetLink.indexOf("&", startIndex);
        if (endIndex == -1) endIndex = magnetLink.length();

        // When the marker is missing keyIndex is -1 and null is returned; a null link throws at
        // indexOf.
        if (keyIndex != -1 && endIndex != -1) {
            return magnetLink.substring(startIndex, endIndex);
        }

        return null;
    }


    /**
     * Opens the system app-details screen for this app, where the user can change its permissions.
     */
    public static void showSettingDialog() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", DorteRiaApp.getContext().getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DorteRiaApp.getContext().startActivity(intent);
    }

    // 圆角处理
    public static class RoundedTransformation implements Transformation {
        public final int radius;
        public final int margin;  // 裁剪边缘

        // radius是圆角的半径，margin是距Bitmap边缘的距离
        public RoundedTransformation(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // The output has the source's size and an alpha channel, so pixels outside the rounded
            // rectangle, including the margin band, stay transparent.
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            paint.setAntiAlias(true); // 设置抗锯齿，保证边缘平滑

            //绘制圆角矩形的路径，RectF是矩形的边界
            RectF rectF = new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin);
            // 设置圆角矩形的圆角半径，x和y是绘制椭圆的轴半径，在这里取相同的radius使得圆角各个方向一致。
            canvas.drawRoundRect(rectF, radius, radius, paint);

            // 设置Paint的Xfermode属性
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Xfermode的主要功能就是将Xfermode.Mode设置应用到Canvas上，完成Porter-Duff算法绘制图像
            // 这里用这个是保证原Bitmap只在有圆角矩形的区域显示


            // 绘制Bitmap
            canvas.drawBitmap(source, 0, 0, paint);

            // A new bitmap is always returned, so the source is recycled here and cannot be used
            // by the caller afterwards.
            if (source != output) {
                source.recycle();
            }
            return output;
        }

        @Override
        public String key() {
            // Serves as the cache key, so it must change with radius or margin; otherwise
            // differently rounded images would share one entry.
            return "rounded(radius=" + radius + ", margin=" + margin + ")";
        }
    }
}
