/*
 * Unit checks of rules the app relies on: magnet link and hash formats, version order, base URL
 * rotation after failed requests, callback retry limits, and how a newly saved catalog merges with
 * stored game state. The tests write static state of HttpUtil and the GameDAO singleton directly,
 * and they use the mocked server, request counter and catalog helpers inherited from AppTest.
 */
package com.dorteria.android.client2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.GeneralUtils;
import com.dorteria.android.client2.utils.HttpUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on. */
public class RulesTest extends AppTest {
	static final String V1 = "0123456789abcdef0123456789abcdef01234567";

	@Test
	public void magnetLinksFollowTheHashKind() {
		List<String> trackers = Arrays.asList("http://t1/announce", "http://t2/announce");
		assertEquals("magnet:?xt=urn:btih:" + V1 + "&tr=http://t1/announce&tr=http://t2/announce",
				GameItemViewHolder.generateMagnetLink(V1, trackers));
		String v2 = V1 + "0123456789abcdef01234567";
		// A 64-character hash switches the link from btih to btmh, with the prefix 1220 placed
		// before the hash.
		assertEquals("magnet:?xt=urn:btmh:1220" + v2 + "&tr=http://t1/announce&tr=http://t2/announce",
				GameItemViewHolder.generateMagnetLink(v2, trackers));
		// Input that is already a magnet link is not prefixed again; the trackers are appended to
		// it.
		assertEquals("magnet:?xt=urn:btih:" + V1 + "&tr=http://t1/announce&tr=http://t2/announce",
				GameItemViewHolder.generateMagnetLink("magnet:?xt=urn:btih:" + V1, trackers));
		// With no trackers, the hash comes back bare, not as a magnet link.
		assertEquals(V1, GameItemViewHolder.generateMagnetLink(V1, Collections.emptyList()));
		// A v1 hash may also be 32 base32 characters (A to Z, 2 to 7); a 1 breaks that form, and a
		// g breaks the 40-character hex form.
		assertTrue(GameItemViewHolder.isV1Hash("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"));
		assertFalse(GameItemViewHolder.isV1Hash("ABCDEFGHIJKLMNOPQRSTUVWXYZ234561"));
		assertFalse(GameItemViewHolder.isV1Hash(V1.replace('0', 'g')));
		assertTrue(GameItemViewHolder.isV2Hash(v2));
		assertFalse(GameItemViewHolder.isV2Hash(V1));
	}

	@Test
	public void versionsCompareByNumberPerPart() {
		// Parts compare as numbers, so 10 beats 9, and a missing trailing part counts as zero.
		assertTrue(GeneralUtils.compareVersions("1.10", "1.9") > 0);
		assertTrue(GeneralUtils.compareVersions("1.2", "1.2.1") < 0);
		assertEquals(0, GeneralUtils.compareVersions("1.0", "1"));
		assertTrue(GeneralUtils.compareVersions("v2.1", "2.0-beta") > 0);
		assertEquals(0, GeneralUtils.compareVersions("", "1.0"));
	}

	@Test
	public void aFailingBaseUrlRotatesToTheNext() {
		String good = HttpUtil.baseUrls[0];
		// Nothing is expected to answer on this address, so the request fails and urlIndex must
		// advance from 0 to 1; the second call then reaches the server.
		HttpUtil.baseUrls[0] = "http://localhost:1";
		HttpUtil.launchGameInstall(5);
		waitFor(() -> HttpUtil.urlIndex == 1);
		HttpUtil.launchGameInstall(5);
		waitFor(() -> count("/stat/gameinstall") == 1);
		// past the last one it wraps to the first
		HttpUtil.baseUrls[0] = good;
		// The failing URL now sits at index 2, and the index is set to it directly. After the
		// failure the index reads 3, yet the next request still arrives, so index 3 has to map
		// back onto the restored first URL.
		HttpUtil.baseUrls[2] = "http://localhost:1";
		HttpUtil.urlIndex = 2;
		HttpUtil.launchGameDownClick(5);
		waitFor(() -> HttpUtil.urlIndex == 3);
		HttpUtil.launchGameDownClick(5);
		waitFor(() -> count("/stat/gamedownclick") == 1);
	}

	@Test
	public void initDataRetriesWhileABaseUrlIsLeftAndTheReconnectStopsAfterSix() {
		List<String> failures = new ArrayList<>();
		TaskCallBack callBack = new TaskCallBack() {
			@Override
			public void onSuccess(Object response) {
			}

			@Override
			public void onFail(String reason) {
				failures.add(reason);
			}
		};
		// The plain callback retries after failures 0 and 1 and gives up at 2, reporting once to
		// onFail; onCancel also reports.
		assertTrue(callBack.onFailure(0));
		assertTrue(callBack.onFailure(1));
		assertTrue(failures.isEmpty());
		assertFalse(callBack.onFailure(2));
		assertEquals(1, failures.size());
		callBack.onCancel();
		assertEquals(2, failures.size());
		GameListInitDataListener reconnect = new GameListInitDataListener(null, null);
		// The reconnect listener keeps retrying through failure 4 and stops at 5: six tries in
		// all.
		for (int i = 0; i < 5; i++) assertTrue(reconnect.onFailure(i));
		assertFalse(reconnect.onFailure(5));
	}

	@Test
	public void savedCatalogKeepsEachGamesDownloadAndInstallState() throws Exception {
		// The hash is stored in upper case and updated through its lower-case form, and one row
		// must still match, so hash lookups ignore case.
		String hash = randomHash().toUpperCase();
		store(catalog(game(1, hash, "com.example.one", "1.0")));
		GameItemEntity state = GameDAO.getInstance().getAllGames().get(0);
		state.torrentId = 7;
		state.filePath = "/data/one.apk";
		state.percentDone = 0.5f;
		state.status = 4;
		assertEquals(1, GameDAO.getInstance().updateGameByHash(hash.toLowerCase(), state));
		assertEquals(1, GameDAO.getInstance().updateInstallStatusOnlyByHash(hash, 25));
		// Game 1 gets a new name and version, and game 2 is new. The known hash keeps torrentId,
		// filePath, percentDone and installStatus while its catalog fields are replaced.
		store(catalog(game(1, hash, "com.example.one", "2.0").put("name", "Renamed"), game(2, randomHash(), "com.example.two", "1.0"))
				.replace("localhost:6969", "tracker.test"));
		List<GameItemEntity> games = GameDAO.getInstance().getAllGames();
		assertEquals(2, games.size());
		GameItemEntity kept = games.get(0);
		assertEquals("Renamed", kept.name);
		assertEquals("2.0", kept.version);
		assertEquals(7, kept.torrentId);
		assertEquals("/data/one.apk", kept.filePath);
		assertEquals(0.5f, kept.percentDone, 0);
		assertEquals(25, kept.installStatus);
		// A game new to the database starts with torrentId -1, and the old tracker list is
		// replaced rather than merged.
		assertEquals(-1, games.get(1).torrentId);
		assertEquals(Collections.singletonList("http://tracker.test/announce"), GameDAO.getInstance().getTrackers());
	}
}
