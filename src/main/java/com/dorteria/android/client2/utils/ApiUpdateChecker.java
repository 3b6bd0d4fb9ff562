/*
 * Builds the JSON data object for an update-check request, carrying the inherited type, this
 * build's hard-coded version number and the app's package name.
 */
package com.dorteria.android.client2.utils;

import com.dorteria.android.client.DorteRiaApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUpdateChecker extends ApiProtocolHeader {
    public ApiUpdateChecker() {
        super("update");
    }

    @Override
    public JSONObject buildDataObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // 添加业务数据
            if (type != null && !type.isEmpty()) {
                jsonObject.put("type", type);
            } else {
                // With no type set, an empty object is returned and neither version nor package is
                // sent.
                return jsonObject;
            }
            // Keep this equal to the constant UpdateCheckCallback compares the server's
            // versionCode against.
            jsonObject.put("version", 20251218); // 添加当前版本号
            jsonObject.put("package", DorteRiaApp.getContext().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
