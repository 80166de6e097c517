/*
 * Turns each battery broadcast into a stored snapshot on one background thread. onReceive only
 * captures the extras and three clocks, then posts record to a handler whose thread starts when
 * the class loads. record builds the snapshot and attaches the latest known location. It then
 * saves the snapshot and prunes old history at most once a day. Last, it feeds the history, a
 * broadcast, the add-on push and the notification, in that order.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;

import com.cyveza.android.vellavia.ApplicationMain;

import app.battery.history.BatterySnapshot;
import app.core.BroadcastActions;
import app.core.LocationUtils;
import app.snapshot.SqliteSnapshotStore;
import battery.BatteryReading;
import location.LocationService;

import java.util.Date;

/**
 * Records a snapshot on each battery-changed broadcast (registered in code by
 * ApplicationMain.onCreate). The work runs on the receiver's own thread, which the Xtra push
 * (ApplicationMain.sendLevelToXtra) also posts to.
 */
public class BatteryLevelReceiver extends BroadcastReceiver {
	/**
	 * Public so that other code can post to the same thread, which keeps that work in order with
	 * the recording.
	 */
	public static final Handler handler;
	/**
	 * One day in milliseconds.
	 */
	private static final long PRUNE_INTERVAL = 24L * 3600 * 1000;
	/**
	 * Starts at 0, so the first stored snapshot after the process starts also prunes.
	 */
	private static long lastPruneTime;

	static {
		HandlerThread thread = new HandlerThread("bs_blr");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
		// The clocks are read on receipt, not when the task runs, so a queue delay does not shift
		// the snapshot times.
		final long time = System.currentTimeMillis();
		final long uptime = SystemClock.uptimeMillis();
		final long elapsed = SystemClock.elapsedRealtime();
		handler.post(new Runnable() {
			@Override
			public void run() {
				record(extras, time, uptime, elapsed);
			}
		});
	}

	static void record(Bundle extras, long time, long uptime, long elapsed) {
		final ApplicationMain app = ApplicationMain.getInstance();
		final BatterySnapshot snapshot = new BatterySnapshot(extras, time, uptime, elapsed);
		// With the location add-on bound, the chosen sources (settings) give the snapshot's place.
		final LocationService provider = app.getLocationService();
		final boolean gps = app.getPreferences().getBoolean("active_gps_location", false);
		final boolean network = app.getPreferences().getBoolean("active_network_location", false);
		if (provider != null && (gps || network)) {
			try {
				// The source flags come from the settings; zero is passed for precision and for
				// maximum time.
				ApplicationMain.setLastLocation(provider.getLocation(0, 0, gps, network));
			} catch (RemoteException e) {
				// A failed call drops the binding, and the snapshot then uses the last location
				// kept earlier.
				app.unbindLocationService();
			}
		}
		// This may be a location from an earlier snapshot if no new one was fetched.
		final Location location = ApplicationMain.getLastLocation();
		if (location != null) {
			snapshot.putProperty(BatteryReading.locationKey, LocationUtils.toLocationString(location));
		}
		final SqliteSnapshotStore.InsertResult stored = ApplicationMain.getChargeStatus().saveSnapshot(snapshot);
		// saveSnapshot gives null when nothing was stored, so both the pruning and the broadcast
		// depend on a stored row.
		if (stored != null && time - lastPruneTime >= PRUNE_INTERVAL) {
			// History older than keep_duration is dropped once a day, after a stored snapshot.
			lastPruneTime = time;
			ApplicationMain.getChargeStatus().hasSnapshotSince(new Date(time));
		}
		// The history is updated even for an unstored snapshot, as are the add-on push and the
		// notification below.
		app.getHistory().setSnapshot(snapshot);
		if (stored != null) {
			app.sendBroadcast(new Intent(BroadcastActions.snapshotInsertedAction));
		}
		app.sendLevelToXtra(snapshot);
		app.sendLevelNotification(snapshot, app, false);
	}
}
