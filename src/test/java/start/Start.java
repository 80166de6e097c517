/*
 * Runs the app once in its host and prints what the first screen shows, on the console. It starts
 * the local replacement server on a free port and points the base URL property at it. It then
 * sends one discharging broadcast at the chosen level, follows the launcher, and lists the
 * screen's title and visible texts and the recorded level. The server is stopped even when a step
 * fails.
 */
package start;

import android.app.Activity;
import android.os.BatteryManager;

import app.battery.history.BatterySnapshot;
import com.cyveza.android.vellavia.ApplicationMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;
import snapshot.report.ServerUrls;

/**
 * The app's start in its host (README): the server replacement on this machine with the setting
 * pointing at it, the application from the manifest, one battery-changed broadcast, then the
 * launcher activity; prints what the resulting screen shows. Level: -Dlevel=N (default 57).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ReplacementServer server = new ReplacementServer();
		// Port 0 lets the system choose a free port, which getPort then reports.
		server.start(0);
		System.setProperty(ServerUrls.BASE_URL_PROPERTY, "http://localhost:" + server.getPort());
		try {
			// Integer.getInteger reads the system property "level" and falls back to 57 when it is
			// unset or not a number.
			AppHost.sendBattery(Integer.getInteger("level", 57), BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
			Activity screen = AppHost.launchApp();
			System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle() + (screen.getActionBar() != null ? " (action bar)" : ""));
			for (String text : AppHost.visibleTexts(screen)) {
				System.out.println("  " + text);
			}
			BatterySnapshot stored = ApplicationMain.getCurrentLevel();
			System.out.println("Recorded level: " + (stored == null ? "none" : stored.getLevel() + "%"));
		} finally {
			server.stop();
		}
	}
}
