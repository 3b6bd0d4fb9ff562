/*
 * Speaks the Transmission JSON RPC protocol to the core at the profile's host and port. Each
 * command builds its arguments with the args, put and ids helpers and goes through call. call
 * posts the request, handles the session id handshake and turns the answer into plain Java
 * collections with toJava. The session id is the only mutable state, and every thread using this
 * instance shares it. getTorrents also adds derived keys to each torrent it returns.
 */
package com.dorteria.android.client.rpc;

import com.dorteria.android.client.session.RemoteProfile;
import com.dorteria.android.client2.GameItemViewHolder;
import com.dorteria.android.client2.utils.HttpUtil;
import com.dorteria.android.util.MapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Transmission RPC over the app's OkHttp client. All calls are synchronous: call them from a
 * background thread only. Answers come as Maps and Lists of plain values.
 */
public class TransmissionRPC
{
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private static final String SESSION_ID_HEADER = "X-Transmission-Session-Id";

	/**
	 * Only these keys come back per torrent. refresh and TorrentUtils read id, status,
	 * percentDone, rateDownload, rateUpload and metadataPercentComplete from them.
	 */
	private static final String[] TORRENT_FIELDS = {"id", "hashString", "status",
			"percentDone", "leftUntilDone", "sizeWhenDone", "rateDownload", "rateUpload",
			"metadataPercentComplete", "downloadDir", "error", "files"};

	private final String url;

	/**
	 * Volatile because whichever thread runs call reads and replaces it. It stays null until a 409
	 * answer supplies one.
	 */
	private volatile String sessionId;

	public TransmissionRPC(RemoteProfile profile) {
		// Built once from the profile's host and port, with the fixed path /transmission/rpc.
		url = "http://" + profile.getHost() + ":" + profile.getPort() + "/transmission/rpc";
	}

	/** The core's session settings ("download-dir" and the others). */
	public Map<String, Object> getSession() throws IOException {
		return call("session-get", null);
	}

	public void setDownloadDir(String downloadDir) throws IOException {
		call("session-set", args("download-dir", downloadDir));
	}

	/**
	 * Adds a magnet link, URL or local path; a bare v1 info hash (40 hex or 32 base32 characters)
	 * becomes a magnet link. Answers "torrent-added" or "torrent-duplicate".
	 */
	public Map<String, Object> addTorrent(String url, String downloadDir) throws IOException {
		// Only a bare hash is wrapped; a 40-character hex hash becomes "magnet:?xt=urn:btih:"
		// followed by the hash. Magnet links, URLs and paths go through unchanged as the filename
		// argument.
		if (GameItemViewHolder.isV1Hash(url)) {
			url = "magnet:?xt=urn:btih:" + url;
		}
		JSONObject arguments = args("filename", url);
		// Without download-dir the core uses its own default folder.
		if (downloadDir != null) {
			put(arguments, "download-dir", downloadDir);
		}
		return call("torrent-add", arguments);
	}

	/** ids null: all torrents. forceStart skips the queue (torrent-start-now). */
	public void startTorrents(long[] ids, boolean forceStart) throws IOException {
		// ids(null) returns null, so call sends no "arguments" key at all.
		call(forceStart ? "torrent-start-now" : "torrent-start", ids(ids));
	}

	/** ids null: all torrents. */
	public void stopTorrents(long[] ids) throws IOException {
		call("torrent-stop", ids(ids));
	}

	/**
	 * All torrents. Each file map gets "fullPath" (downloadDir + "/" + name) and each torrent map
	 * "needsAuth", true on a local error (error 3, such as a folder the core cannot write).
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getTorrents() throws IOException {
		JSONArray fields = new JSONArray();
		for (String field : TORRENT_FIELDS) {
			fields.put(field);
		}
		Map<String, Object> answer = call("torrent-get", args("fields", fields));
		List<Map<String, Object>> torrents = new ArrayList<>();
		// A missing "torrents" key yields an empty list, not an error.
		for (Object o : MapUtils.getMapList(answer, "torrents", new ArrayList<>())) {
			// toJava turned every JSON object into a HashMap, so the casts hold and the maps can
			// be changed in place.
			Map<String, Object> torrent = (Map<String, Object>) o;
			String downloadDir = MapUtils.getMapString(torrent, "downloadDir", "");
			for (Object file : MapUtils.getMapList(torrent, "files", new ArrayList<>())) {
				Map<String, Object> fileMap = (Map<String, Object>) file;
				// For example, downloadDir "Download" and name "game/a.apk" give
				// "Download/game/a.apk". Without a downloadDir the path starts with "/".
				fileMap.put("fullPath", downloadDir + "/" + MapUtils.getMapString(fileMap, "name", ""));
			}
			// A missing error counts as 0, so needsAuth is false.
			torrent.put("needsAuth", MapUtils.getMapInt(torrent, "error", 0) == 3);
			torrents.add(torrent);
		}
		return torrents;
	}

	/**
	 * Posts one request. A 409 answer carries the session id to send: it is kept and the request
	 * sent again.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> call(String method, JSONObject arguments) throws IOException {
		JSONObject request = args("method", method);
		if (arguments != null) {
			put(request, "arguments", arguments);
		}
		// Serialized once and reused on every try.
		String body = request.toString();
		// At most three tries. A first 409 hands out the id, so the second try normally goes
		// through. A core that keeps answering 409 ends in the exception after the loop.
		for (int i = 0; i < 3; i++) {
			Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, body));
			// Read into a local so that this try sends one consistent value even if another thread
			// replaces the field meanwhile.
			String id = sessionId;
			if (id != null) {
				builder.header(SESSION_ID_HEADER, id);
			}
			// try-with-resources closes the response on every path, including continue and throw.
			try (Response response = HttpUtil.client.newCall(builder.build()).execute()) {
				if (response.code() == 409) {
					// The header may be missing, which leaves null, so the next try goes without
					// an id.
					sessionId = response.header(SESSION_ID_HEADER);
					continue;
				}
				if (!response.isSuccessful()) {
					throw new IOException(method + ": HTTP " + response.code());
				}
				JSONObject answer = new JSONObject(response.body().string());
				String result = answer.optString("result");
				// Transmission reports failures in the result string, so a successful HTTP status
				// alone does not mean success.
				if (!"success".equals(result)) {
					throw new IOException(method + ": " + result);
				}
				Object converted = toJava(answer.opt("arguments"));
				// A missing or non-object "arguments" gives an empty map, so callers never get
				// null.
				return converted instanceof Map ? (Map<String, Object>) converted : new HashMap<>();
			} catch (JSONException e) {
				throw new IOException(method + ": " + e.getMessage(), e);
			}
		}
		// Reached only after three 409 answers in a row.
		throw new IOException(method + ": no session id accepted");
	}

	/** JSONObject to Map, JSONArray to List, JSONObject.NULL to null, others unchanged. */
	public static Object toJava(Object json) throws JSONException {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			Map<String, Object> map = new HashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// The recursion converts nested objects and arrays to any depth.
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL is a marker object, so callers see Java null for a JSON null.
		return json == JSONObject.NULL ? null : json;
	}

	private static JSONObject ids(long[] ids) {
		// Null passes through so the caller sends no arguments, which the command methods document
		// as all torrents.
		if (ids == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (long id : ids) {
			array.put(id);
		}
		return args("ids", array);
	}

	private static JSONObject args(String key, Object value) {
		return put(new JSONObject(), key, value);
	}

	private static JSONObject put(JSONObject object, String key, Object value) {
		// JSONObject.put declares a checked JSONException. Rethrowing it unchecked keeps args, ids
		// and the command methods free of it.
		try {
			return object.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
