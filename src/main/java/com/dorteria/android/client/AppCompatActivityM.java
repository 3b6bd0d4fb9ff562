/*
 * Activity base that turns runtime permission requests into callbacks. requestPermissions checks
 * each permission and calls the handler at once when all are already granted. Otherwise it stores
 * the handler under a fresh request code and asks the system. onRequestPermissionsResult later
 * removes that handler by its code and reports either all granted or the list of denied
 * permissions. The handler map is the only state the two methods share, so each stored handler is
 * called at most once.
 */
package com.dorteria.android.client;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCompatActivityM
	extends AppCompatActivity
{
	public interface PermissionResultHandler
	{
		void onAllGranted();

		void onSomeDenied(PermissionRequestResults results);
	}

	public static class PermissionRequestResults
	{
		private final List<String> denies = new ArrayList<>();

		public List<String> getDenies() {
			return denies;
		}
	}

	private final Map<Integer, PermissionResultHandler> handlers = new HashMap<>();

	private int nextRequestCode = 0x4d00;

	/**
	 * Calls onAllGranted at once when every permission is already granted; otherwise asks for them
	 * and reports through the handler in onRequestPermissionsResult.
	 */
	public void requestPermissions(String[] permissions, PermissionResultHandler handler) {
		boolean allGranted = true;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this,
					permission) != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
			}
		}
		if (allGranted) {
			handler.onAllGranted();
			return;
		}
		// Masked to the low 16 bits, the range activity request codes must fit. The counter starts
		// at 0x4d00 and, once it reaches 0x10000, wraps back to 0.
		int requestCode = nextRequestCode++ & 0xffff;
		handlers.put(requestCode, handler);
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Removed rather than read, so an unknown or repeated request code finds nothing and
		// returns.
		PermissionResultHandler handler = handlers.remove(requestCode);
		if (handler == null) {
			return;
		}
		PermissionRequestResults results = new PermissionRequestResults();
		for (int i = 0; i < grantResults.length; i++) {
			// Each entry pairs with permissions[i], so the denied names keep the order in which
			// they were asked.
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				results.denies.add(permissions[i]);
			}
		}
		if (results.denies.isEmpty()) {
			handler.onAllGranted();
		} else {
			handler.onSomeDenied(results);
		}
	}
}
