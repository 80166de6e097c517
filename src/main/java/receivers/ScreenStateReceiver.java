/*
 * Passes screen on and off broadcasts to the application object given at construction.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyveza.android.vellavia.ApplicationMain;

/**
 * Follows the screen going on and off (registered in code by ApplicationMain.onCreate).
 */
public class ScreenStateReceiver extends BroadcastReceiver {
	private final ApplicationMain app;

	public ScreenStateReceiver(ApplicationMain app) {
		this.app = app;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than screen-on, including an unexpected one, is reported as the screen
		// going off.
		app.setScreenOn(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
	}
}
