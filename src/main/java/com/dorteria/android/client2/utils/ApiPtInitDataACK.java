/*
 * Parses the init answer into GameItemEntity objects and tracker URLs, which GameDAO.saveInitData
 * then stores. Every field is read with an opt accessor, so a missing key gives 0, false or "" and
 * never stops the loop.
 */
package com.dorteria.android.client2.utils;

import com.dorteria.android.client2.GameItemEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Init-data answer (the game catalog): {"games":[{..}],"trackers":[".."]}. A game's keys are the
 * games table's column names. Missing keys give empty values; unreadable JSON gives empty lists.
 */
public class ApiPtInitDataACK {
    /**
     * parse appends to this list, so a second parse on the same instance adds to the entries of
     * the first.
     */
    public List<GameItemEntity> games = new ArrayList<>();
    public List<String> trackers = new ArrayList<>();

    public void parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONArray g = o.optJSONArray("games");
            // A missing or non-array games value gives null, and the loop then runs zero times.
            for (int i = 0; g != null && i < g.length(); i++) {
                JSONObject j = g.optJSONObject(i);
                // Array entries that are not objects are skipped, so games can be shorter than the
                // JSON array.
                if (j == null) continue;
                GameItemEntity item = new GameItemEntity();
                item.gameId = j.optInt("gameId");
                item.name = str(j, "name");
                item.hash = str(j, "hash");
                // The magnet key fills infoHash, matching the magnet column that GameDAO reads
                // into the same field.
                item.infoHash = str(j, "magnet");
                item.logoUrl = str(j, "logo");
                item.desc = str(j, "game_desc");
                item.size = j.optLong("size");
                item.packageName = str(j, "packageName");
                item.version = str(j, "packageVersion");
                // Any non-zero number marks a banner, so 1 and 2 both give true.
                item.isBanner = j.optInt("isBanner") != 0;
                item.bannerUrl = str(j, "bannerImgageUrl");
                item.bannerTitle = str(j, "bannerTitle");
                games.add(item);
            }
            JSONArray t = o.optJSONArray("trackers");
            for (int i = 0; t != null && i < t.length(); i++) {
                String url = str(t, i);
                // Null and empty entries are dropped, so trackers never holds "".
                if (!url.isEmpty()) trackers.add(url);
            }
        } catch (JSONException e) {
            // Reached only when the text is not a JSON object, because the rest uses opt methods;
            // both lists are then left unchanged.
            e.printStackTrace();
        }
    }

    /** optString gives "null" for a JSON null; here it is "". */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    /**
     * The same null rule as above, applied to a tracker array entry.
     */
    private static String str(JSONArray a, int i) {
        return a.isNull(i) ? "" : a.optString(i);
    }
}
