/*
 * Reads an update-check answer into three public fields. A missing number reads as 0.
 */
package com.dorteria.android.client2.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update-check answer: {"versionCode":..,"forceCode":..,"url":..}. Unreadable JSON leaves the
 * defaults (versionCode 0: no update).
 */
public class ApiUpdateCheckerACK {
    public int versionCode;
    public int forceCode;
    public String url;

    public void parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            versionCode = o.optInt("versionCode");
            forceCode = o.optInt("forceCode");
            // The null fallback keeps a missing url as null, unlike optString(key), which gives
            // "".
            url = o.optString("url", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
