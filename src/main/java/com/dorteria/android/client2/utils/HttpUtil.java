/*
 * Sends JSON POST requests through one shared OkHttp client, filling the %s in each URL template
 * with the current base URL from a rotating list. A failed call finds which base URL it used and
 * moves urlIndex to the next one, so later requests go to another server. On top of postAsync it
 * reports usage statistics, schedules a delayed active stat, and requests init data at most once a
 * day with retries the listener decides on.
 */
package com.dorteria.android.client2.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dorteria.android.client.DorteRiaApp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class HttpUtil {
    public static final OkHttpClient client;

    /**
     * The array reference is final but its entries can be overwritten by the static block below;
     * requestUrl picks one by urlIndex.
     */
    public static final String [] baseUrls = { // 请求域名列表，请求失败时轮换到下一个
            "https://api-one.example",
            "https://api-two.example",
            "https://api-three.example"};

    static {
        // Setting: -Dgamebox.api=URL[,URL...] points the base URLs at another server
        String api = System.getProperty("gamebox.api");
        if (api != null) {
            String[] urls = api.split(",");
            // With fewer URLs than slots they repeat in order, so "a,b" fills the three entries as
            // a, b, a; URLs past the third are ignored.
            for (int i = 0; i < baseUrls.length; i++) baseUrls[i] = urls[i % urls.length];
        }
        client = new OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .followRedirects(true)  //开启重定向处理
                .build();
    }

    /**
     * Shared by every postAsync call; transport failures move it forward.
     */
    public static int urlIndex = 0;
    static int nextRequestUrlIndex(int index){
        // Returns index + 1, which can equal baseUrls.length; requestUrl maps that back to 0, so a
        // failure on the last URL (index 2 gives 3) wraps to the first.
        if (index >= baseUrls.length) return 0;
        return ++index;
    }
    public static int findUrlIndex(String requestUrl){
        for (int i = 0; i < baseUrls.length; i++) {
            if (requestUrl.startsWith(baseUrls[i])){
                return i;
            }
        }
        // A URL that matches no base also maps to 0.
        return 0;
    }
    private static String requestUrl(int index){
        final int last_index = index >= baseUrls.length ? 0 : index;
        return baseUrls[last_index];
    }
    public static void postAsync(String url, String jsonRequest, Callback callback) {
        // The domain is chosen when the call is made, so a resend picks up any index change made
        // by an earlier failure.
        final String domainName = requestUrl(urlIndex);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonRequest
        );
        // The template's %s is replaced by the domain, so "%s/mb/api" becomes the base URL
        // followed by /mb/api.
        Request request = new Request.Builder()
                .url(String.format(url, domainName))
                .post(body)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G975F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.162 Mobile Safari/537.36") // 模拟浏览器 User-Agent
                .header("Referer", domainName) // 动态 URL 的来源
                .header("Content-Type", "application/json; charset=utf-8") // 确保请求内容类型

                // 忽略缓存，强制请求服务器
                .header("Cache-Control", "no-cache")

                // 构建请求对象
                .build();
        //异步任务
        client.newCall(request).enqueue(callback);
    }

    //主要是记录启动次数
    public static void launchStartAction() {
        // Stats not tied to a game pass -1 as the game id.
        RequestStatUpdate("%s/stat/start", -1);
    }

    //主要是记录游戏系列:点击数
    public static void launchGameDownClick(int gameId) {
        RequestStatUpdate("%s/stat/gamedownclick", gameId);
    }

    //主要是记录游戏系列:完成下载数
    public static void launchGameDownComplete(int gameId) {
        RequestStatUpdate("%s/stat/gamedowncomplete", gameId);
    }

    //主要是记录游戏系列:完成安装数
    public static void launchGameInstall(int gameId) {
        RequestStatUpdate("%s/stat/gameinstall", gameId);
    }


    // API统计接口 start & active & gameid
    public static void RequestStatUpdate(String url, int gameId) {
        ApiStatUpdate statUpdate = new ApiStatUpdate();
        statUpdate.gameId = gameId;
        String requestJson = statUpdate.build();

        postAsync(url, requestJson, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Only the base URL is rotated; the stat itself is not resent.
                urlIndex = nextRequestUrlIndex(findUrlIndex(call.request().url().toString()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read and discarded; reading it also closes the response, while
                    // the other branch closes it explicitly.
                    final String result = response.body().string();
                } else {
                    response.close();
                }
            }
        });
    }


    public static Handler activeHandler;
    public static void cancelActiveHandler() {
        if (activeHandler == null) return;
        activeHandler.removeCallbacksAndMessages(null);
        activeHandler = null;
    }
    public static void launchActiveActionHandler() {
        if (activeHandler == null) {
            activeHandler = new Handler(Looper.getMainLooper());
        }
        // Fires once, ten minutes after the call; every call adds another pending post to the same
        // handler, and cancelActiveHandler drops all of them.
        activeHandler.postDelayed(() -> {
            RequestStatUpdate("%s/stat/active", -1);
        }, 10 * 60 * 1000); // 10分钟 == 10*60*1000毫秒
    }


    public static int retryCount = 0;


    // 初始化数据的请求接口
    public static void RequestInitData(Activity activity, onInitDataResponseListener listener) {
        // Within a day of the last saved success the listener gets onCancel on the UI thread and
        // nothing is sent.
        if (!GeneralUtils.performRequest(DorteRiaApp.getContext())) {
            activity.runOnUiThread(() -> {
                if (null != listener) {
                    listener.onCancel();
                }
            });
            return;
        }

        // retryCount is shared static state; onFailure receives 0, 1, 2 and so on because it is
        // post-incremented on each failed attempt, and the listener must not be null on these
        // paths.
        retryCount = 0;
        // 返回UI层一个事件。让UI层进行操作。
        ApiPtInitData initData = new ApiPtInitData();
        String requestJson = initData.build();
        String requestUrl = "%s/mb/api";
        postAsync(
                requestUrl,
                requestJson,    // Data参数
                new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                urlIndex = nextRequestUrlIndex(findUrlIndex(call.request().url().toString()));
                // 在主线程中更新 UI
                activity.runOnUiThread(() -> {
                    if (listener.onFailure(retryCount++)) {
                        // Resending with this same callback keeps the loop going until the
                        // listener returns false; the request goes to the base URL chosen after
                        // the index was advanced.
                        postAsync(requestUrl, requestJson, this);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    // 在主线程中更新 UI
                    activity.runOnUiThread(() -> {
                        retryCount = 0;
                        ApiPtInitDataACK response_InitData = new ApiPtInitDataACK();
                        response_InitData.parse(result);
                        // The request time is saved only after the listener returns, so a response
                        // counts toward the daily limit once it has been handled.
                        listener.onResponse(response_InitData);
                        // 保存当前请求的时间
                        GeneralUtils.saveCurrentRequestTime(DorteRiaApp.getContext());
                    });
                } else {
                    response.close();
                    // 在主线程中更新 UI
                    activity.runOnUiThread(() -> {
                        // 调用错误回调
                        if (listener.onFailure(retryCount++)) {
                            // An HTTP error status does not rotate the base URL; only a transport
                            // failure does.
                            postAsync(requestUrl, requestJson, this);
                        }
                    });
                }
            }
        });
    }


    // 初始化数据的请求接口监听 返回值
    public interface onInitDataResponseListener {
        /**
         * Called on the UI thread with the count of earlier failed attempts, starting at 0.
         */
        boolean onFailure(int retryCount);     // 返回true执行重新请求
        void onResponse(ApiPtInitDataACK response);
        void onCancel();
    }
}
