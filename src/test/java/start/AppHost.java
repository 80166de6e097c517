/*
 * Test helpers that play the host side of a run: they send battery broadcasts, drain Robolectric
 * loopers, start activities and follow the launch chains, and read the texts a screen shows.
 * sendBattery and launch both call settle, so when they return, the app's receivers, handlers and
 * worker loopers have finished the work those calls started.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The host's part of a run: battery broadcasts as a device sends them, launches, what a screen shows. */
public final class AppHost {
	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** ACTION_BATTERY_CHANGED with the extras a device puts in it, sent sticky as the system does. */
	public static void sendBattery(int level, int status, int plugged, int voltage, int temperature) {
		// Voltage is in millivolts and temperature in tenths of a degree Celsius, so 3900 and 280
		// mean 3.9 V and 28.0 °C.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PRESENT, true)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		// Sent sticky, so a receiver the app registers later still gets this last intent from
		// registerReceiver.
		app().sendStickyBroadcast(battery);
		settle();
	}

	/** Runs every looper, the main one and the app's worker threads, until all are idle. */
	public static void settle() {
		// Five fixed rounds, because idling one looper can post work to a looper already passed in
		// that round. Work posted more than five hops deep is left pending.
		for (int round = 0; round < 5; round++) {
			// Copied so the loop is not disturbed when a looper is added or quit while others are
			// idling.
			for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
				try {
					if (looper.getThread().isAlive()) {
						shadowOf(looper).idle();
					}
				} catch (IllegalStateException quit) {
					// the app quit this looper meanwhile (a worker shut down)
				}
			}
		}
	}

	/** Starts the activity of intent and follows the activities it starts in turn. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		Activity shown = null;
		// The chain stops at null or at an intent with no component, since only an explicit class
		// can be built.
		while (intent != null && intent.getComponent() != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity started = Robolectric.buildActivity(type, intent).setup().get();
			settle();
			// The last started activity that did not finish is the one returned. A finishing
			// activity is kept only while nothing else has been shown, as when a proxy hands off
			// and closes.
			if (!started.isFinishing() || shown == null) {
				shown = started;
			}
			intent = shadowOf(app()).getNextStartedActivity();
		}
		return shown;
	}

	/** The launcher's MAIN/LAUNCHER intent from the manifest, then the screens it leads to. */
	public static Activity launchApp() throws ClassNotFoundException {
		return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** The texts of the visible views of activity's window, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// An INVISIBLE or GONE view hides its whole subtree, which is then skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Text that is empty or only whitespace is skipped, and the rest is stored trimmed.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
