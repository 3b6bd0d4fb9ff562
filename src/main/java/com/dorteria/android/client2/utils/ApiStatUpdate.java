/*
 * A stat request whose data holds type "stat" and gameId. Set the public gameId field before
 * calling build; if it is left unset, 0 is sent.
 */
package com.dorteria.android.client2.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiStatUpdate extends ApiProtocolHeader {
    public int gameId;

    public ApiStatUpdate() {
        super("stat");
    }

    @Override
    public JSONObject buildDataObject() {
        JSONObject data = super.buildDataObject();
        try {
            data.put("gameId", gameId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
