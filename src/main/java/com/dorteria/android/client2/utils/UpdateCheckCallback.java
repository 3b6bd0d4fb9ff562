/*
 * Handles the update-check response on the OkHttp callback thread: it parses the body and, when
 * the offered versionCode exceeds this build's hard-coded version, starts the download and install
 * on the activity's UI thread.
 */
package com.dorteria.android.client2.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class UpdateCheckCallback implements Callback {
    public final Activity activity;
    public UpdateCheckCallback(Activity activity) {
        this.activity = activity;
    }

    /**
     * Network failures are ignored here, with no retry and no base-URL rotation.
     */
    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        if (response.isSuccessful()) {
            final String result = response.body().string();
            ApiUpdateCheckerACK response_CheckUpdate = new ApiUpdateCheckerACK();
            response_CheckUpdate.parse(result);
            //判断版本
            if (response_CheckUpdate.versionCode > 20251218) {
                activity.runOnUiThread(() -> {
                    UpdateManager.downloadAndInstall(activity, response_CheckUpdate);
                });
            }
        } else {
            response.close();
        }
    }
}
