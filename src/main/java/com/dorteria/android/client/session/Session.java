/*
 * Keeps one Session per profile ID in a static map and creates each on its first lookup. The
 * constructor starts the session's thread and queues connect. connect retries session-get once a
 * second, stores the download folder from the answer, marks the session ready, tells the waiting
 * SessionListeners and then schedules the periodic refresh of SessionTorrents. Settings are
 * swapped as whole copies through a volatile field. Listener lists are copy-on-write, so the
 * session thread can walk them while the UI adds or removes listeners.
 */
package com.dorteria.android.client.session;

import com.dorteria.android.client.RemoteUtils;
import com.dorteria.android.client.rpc.TransmissionRPC;
import com.dorteria.android.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The connection to one profile's core. All RPC calls run in order on one background daemon
 * thread: first session-get until the core answers, then a torrent list refresh every 2 seconds
 * and the queued commands. Holds no Context, so it may outlive activities and applications.
 */
public class Session
{
	/**
	 * Guarded by the class lock in getSession. Entries are never removed, so each session lasts
	 * for the life of the process.
	 */
	private static final Map<String, Session> sessions = new HashMap<>();

	public final SessionTorrents torrent;

	/**
	 * Package-private for SessionTorrents, which calls the core through rpc and queues all its
	 * work on executor, so commands and refreshes never overlap.
	 */
	final TransmissionRPC rpc;

	final ScheduledExecutorService executor;

	private final RemoteProfile remoteProfile;

	private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();

	private final List<SessionSettingsChangedListener> settingsChangedListeners = new CopyOnWriteArrayList<>();

	private volatile SessionSettings settings = new SessionSettings();

	private volatile boolean readyForUI;

	/** The session of the profile with this ID, made and connecting on first use. */
	public static synchronized Session getSession(String profileID) {
		Session session = sessions.get(profileID);
		if (session == null) {
			RemoteProfile core = RemoteUtils.getCoreProfile();
			// The core's ID maps to the shared core profile object. Any other ID gets a new
			// profile, which has the same fixed host and port.
			session = new Session(
					core.getID().equals(profileID) ? core : new RemoteProfile(profileID));
			sessions.put(profileID, session);
		}
		return session;
	}

	private Session(RemoteProfile remoteProfile) {
		this.remoteProfile = remoteProfile;
		rpc = new TransmissionRPC(remoteProfile);
		torrent = new SessionTorrents(this);
		// With one thread, every RPC call of this session runs in queue order. Daemon status keeps
		// the thread from holding the process alive.
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "Session-" + remoteProfile.getID());
			thread.setDaemon(true);
			return thread;
		});
		executor.execute(this::connect);
	}

	private void connect() {
		Map<String, Object> arguments;
		while (true) {
			// Retries until the core answers. Only an interrupt, such as the one from shutting the
			// executor down, ends the loop early.
			try {
				arguments = rpc.getSession();
				break;
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
		SessionSettings newSettings = new SessionSettings();
		// Null when the answer has no download-dir.
		newSettings.setDownloadDir(MapUtils.getMapString(arguments, "download-dir", null));
		settings = newSettings;
		// Set under the same lock that addSessionListener checks. A listener therefore either
		// joins the list before this point or sees ready and is called directly.
		synchronized (this) {
			readyForUI = true;
		}
		// No listener is added once ready, so each one is told exactly once; then none is kept.
		for (SessionListener l : sessionListeners) {
			try {
				l.sessionReadyForUI(rpc);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		sessionListeners.clear();
		// An initial delay of 0 gives a first list at once. The fixed delay counts 2 seconds from
		// the end of each refresh, so a slow core never makes refreshes pile up.
		executor.scheduleWithFixedDelay(torrent::refresh, 0, 2, TimeUnit.SECONDS);
	}

	public boolean isReadyForUI() {
		return readyForUI;
	}

	public RemoteProfile getRemoteProfile() {
		return remoteProfile;
	}

	/** Told once when the session is ready; at once, on the caller's thread, when it already is. */
	public void addSessionListener(SessionListener l) {
		boolean ready;
		synchronized (this) {
			ready = readyForUI;
			if (!ready && !sessionListeners.contains(l)) {
				sessionListeners.add(l);
			}
		}
		if (ready) {
			l.sessionReadyForUI(rpc);
		}
	}

	public SessionSettings getSessionSettingsClone() {
		// Callers get a copy, so changing it leaves the session's settings alone until they call
		// updateSessionSettings.
		return new SessionSettings(settings);
	}

	/** Kept at once; sent with session-set in the background, then the listeners are told. */
	public void updateSessionSettings(SessionSettings newSettings) {
		// Copied so later changes to the caller's object alter neither the kept settings nor what
		// is sent.
		final SessionSettings copy = new SessionSettings(newSettings);
		settings = copy;
		executor.execute(() -> {
			try {
				// Only the download folder is sent. If sending fails, the new settings stay kept
				// locally but the listeners are not told.
				rpc.setDownloadDir(copy.getDownloadDir());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			for (SessionSettingsChangedListener l : settingsChangedListeners) {
				try {
					// Runs on the session thread. Each listener gets its own copy, so one listener
					// cannot change what another sees.
					l.sessionSettingsChanged(new SessionSettings(copy));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void addSessionSettingsChangedListeners(SessionSettingsChangedListener l) {
		if (!settingsChangedListeners.contains(l)) {
			settingsChangedListeners.add(l);
		}
	}

	public void removeSessionSettingsChangedListeners(SessionSettingsChangedListener l) {
		settingsChangedListeners.remove(l);
	}
}
