// Stand-in for the Android host (Robolectric): starts the app as Android would and does the
// host's part only: launches the manifest's launcher activity, allows the permissions it asks
// for, starts each activity an intent asks for, idles the main looper until the list has loaded,
// then prints the list screen and saves a screenshot (target/app-start.png).
// Run: stubs/start, then mvn -q test -Dtest=AppStart -Dgamebox.api=http://127.0.0.1:8080
// [-Dgamebox.tap="Sample Game 2"] taps that game's Download and waits for its Install.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gamebox.v3.android.seduce.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	final List<Activity> activities = new ArrayList<>();
	final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		RecyclerView list = waitFor(() -> {
			RecyclerView rv = top().findViewById(R.id.game_list);
			return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0 ? rv : null;
		}, 120);
		String tap = System.getProperty("gamebox.tap");
		if (tap != null) {
			waitFor(() -> button(row(list, tap)) == R.id.downloadButton ? 1 : null, 60);
			row(list, tap).findViewById(R.id.downloadButton).performClick();
			waitFor(() -> button(row(list, tap)) == R.id.installButton ? 1 : null, 600);
		}
		for (int i = 0; i < 40; i++, Thread.sleep(50)) idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			int b = button(row);
			System.out.println(((TextView) row.findViewById(R.id.name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.size)).getText() + " | "
					+ (b == 0 ? "-" : ((Button) row.findViewById(b)).getText()));
		}
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/app-start.png");
	}

	Activity top() {
		return activities.get(activities.size() - 1);
	}

	void start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activities.add(Robolectric.buildActivity(type, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static View row(RecyclerView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()))
				return list.getChildAt(i);
		return null;
	}

	static int button(View row) {
		if (row == null) return -1;
		for (int id : new int[]{R.id.downloadButton, R.id.stopButton, R.id.installButton, R.id.openButton})
			if (row.findViewById(id).getVisibility() == View.VISIBLE) return id;
		return 0;
	}

	/** The host's part while the app runs: permission answers, started activities, the looper. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (Activity a : new ArrayList<>(activities)) {
			ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
			// Every request is granted here without asking. On Android the user decides, and may
			// deny.
			if (request != null && answered.add(request)) {
				int[] results = new int[request.requestedPermissions.length];
				shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
				java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
		}
		Intent next;
		// Only intents naming a component are started. Android would also resolve implicit ones,
		// such as the install or settings actions, which this host drops.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (next.getComponent() != null) start(next);
	}

	<T> T waitFor(java.util.function.Supplier<T> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			idle();
			T value = condition.get();
			if (value != null) return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
