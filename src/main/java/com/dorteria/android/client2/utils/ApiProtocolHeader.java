/*
 * Serializes a typed API request. build wraps the result of buildDataObject with the device uuid
 * and channel, which GeneralUtils reads through the app context. Subclasses override
 * buildDataObject, call super first so that type is always present, and then add their own fields.
 */
package com.dorteria.android.client2.utils;

import android.content.Context;

import com.dorteria.android.client.DorteRiaApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game API request: {"uuid":..,"channel":..,"data":{"type":..,...}}.
 */
public class ApiProtocolHeader {
    public final String type;

    public ApiProtocolHeader(String type) {
        this.type = type;
    }

    public JSONObject buildDataObject() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public String build() {
        Context ctx = DorteRiaApp.getContext();
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", GeneralUtils.getConstantUUID(ctx));
            json.put("channel", GeneralUtils.getChannel(ctx));
            // build calls the overridable method, so subclass fields end up inside data rather
            // than at the top level.
            json.put("data", buildDataObject());
        } catch (JSONException e) {
            // If a put fails, the error is printed and the JSON is still sent, without the key
            // that failed.
            e.printStackTrace();
        }
        return json.toString();
    }
}
