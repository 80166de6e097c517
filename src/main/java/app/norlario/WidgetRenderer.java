/*
 * Draws each widget's image and pushes it to the home screen through RemoteViews. updateAllWidgets
 * runs on the registry's executor thread and picks the battery values: the live snapshot, or the
 * last values saved in preferences. For each widget that has a design, it inflates a text
 * container filled by populateTextViews and paints that over the design's base bitmap with
 * renderBitmap. It then attaches a click intent that opens configuration. Text views use their
 * Metric ordinal as view id, which is how applyTextSizes finds them to resize. populateTextViews
 * also saves live values, so renders without a snapshot can show them later.
 */
package app.norlario;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivityLauncherProxy;
import com.cyveza.android.vellavia.services.BatteryChangeService;

import app.battery.history.BatterySnapshot;
import app.battery.history.BatteryStatus;
import app.core.BackgroundUpdateManager;
import app.trace.Tracer;

abstract class WidgetRenderer
{
	static Bitmap renderBitmap(View container, int loadState, int percent, ReadableConfig design)
	{
		Area designBounds;
		Bitmap bitmap;
		int     density;
		int     designWidth, designHeight;
		float   scale;
		Canvas  canvas;

		// A missing design falls back to the same default "battery" config that the registry gives
		// new widgets.
		if(design == null) {
			design = new BatteryConfig("battery");
		}

		// Build base bitmap, mainly with the battery widget design
		bitmap = WidgetBitmaps.buildWidgetBitmap(design, percent, loadState);
		// The base bitmap is drawn on in place and is itself the return value.
		density = bitmap.getDensity();

		// Create canvas from base bitmap
		canvas = new Canvas(bitmap);

		// Compute coordinates for design assets
		designBounds = WidgetBitmaps.loadArea(design.getName());   // Initial bounds

		// Resize design to match bitmap density
		designBounds.scale(density);

		// Text sizes come from the design through Metric.valueFor, so the threshold is set before
		// they are applied.
		design.setThreshold(designBounds.bottom);
		// Update text sizes follow threshold in design config
		applyTextSizes(container, design);

		// Measure precisely rendering items on top of the base bitmap
		container.measure(designBounds.right, designBounds.bottom);
		container.layout(0, 0, designBounds.right, designBounds.bottom);

		// Shrink the text when it does not fit into the design bounds
		designWidth = container.getMeasuredWidth();
		designHeight = container.getMeasuredHeight();
		// Example: area 100×40, measured 125×40. scale = min(0.8, 1.0) = 0.8, the threshold
		// becomes 32, and the texts are resized and laid out again. There is one shrink pass only;
		// the result is not measured again.
		if(designWidth > designBounds.right || designHeight > designBounds.bottom) {
			scale = Math.min((designBounds.right / (float) designWidth),
			                 (designBounds.bottom / (float) designHeight));

			design.setThreshold((int) (designBounds.bottom * scale));
			// Update text sizes follow threshold in design config
			applyTextSizes(container, design);

			container.measure(designBounds.right, designBounds.bottom);
			container.layout(0, 0, designBounds.right, designBounds.bottom);
		}

		// Draw completed battery design bitmap
		canvas.translate(designBounds.left, designBounds.top);
		container.draw(canvas);

		// Return battery design bitmap to caller
		return bitmap;
	}

	static void applyTextSizes(View container, ReadableConfig design)
	{
		// Metrics without a view (disabled ones) are skipped; sizes are set in raw pixels.
		for(Metric info : Metric.values()) {
			TextView divider = (TextView) container.findViewById(info.ordinal());
			if(divider != null) {
				divider.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.valueFor(design));
			}
		}
	}

	private static TextView createTextView()
	{
		TextView view;
		LinearLayout.LayoutParams layoutParams;

		// Create and style text view
		view = new TextView(ApplicationMain.getInstance());
		// Gives a thin black shadow, and turning off font padding lets the text fill the measured
		// height without extra space above and below.
		view.setShadowLayer(0.7f, 0, 0, Color.argb(255, 0, 0, 0));

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                                             LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		view.setLayoutParams(layoutParams);

		view.setIncludeFontPadding(false);

		return view;
	}

	static View inflateTextContainer(BatteryStatus status, ReadableConfig design)
	{
		ViewGroup container = (ViewGroup) ApplicationMain.getInstance().getLayoutInflater()
		                                                                     .inflate(R.layout.battery_snap_widget_text_container,
		                                                                              null);

		// Populate container with text views
		populateTextViews(container, status, design);

		return container;
	}

	private static String remainingViewTag(final int loadState)
	{
		// One preference key per load state, e.g. state 2 gives the suffix "-2", so each state
		// keeps its own last remaining-time text.
		return "widget-text-view-remaining-" + Integer.toString(loadState);
	}

	static void updateAllWidgets()
	{
		ApplicationMain context;
		int          percentage, loadState;
		int[]        widgets;
		AppWidgetManager widgetManager;
		BatteryStatus        status;
		RemoteViews          remoteViews;
		View                 container;
		ReadableConfig design;
		SharedPreferences    preferences;

		context = ApplicationMain.getInstance();

		// Make broadcast public for any BroadcastReceiver
		context.sendBroadcast(new Intent("com.mideren.batterysnap.WIDGET_DATA_UPDATE"));

		if(!context.isScreenOn()) {
			return;
		}

		Tracer.checkOnThread("bs_wss");

		widgets = WidgetRegistry.getWidgetIds();
		widgetManager = WidgetRegistry.getAppWidgetManager();

		// Stop immediately if the update manager is attached or there is nothing to update
		if(BackgroundUpdateManager.getInstance().isAttached() || widgets == null || widgets.length <= 0 || widgetManager == null)
			return;

		status = context.getLevelHistory();

		// Without a snapshot the saved load state and percentage are used, defaulting to 0 and 50.
		if(status.getSnapshot() == null) {
			loadState = (preferences = context.getPreferences()).getInt("widget-text-view-load-state", 0);

			percentage = 50;

			try {
				// getInt throws ClassCastException when the stored value is not an int. The value
				// is then reset to 50, and 50 is used.
				percentage = preferences.getInt("widget-text-view-percentage", 50);
			}
			catch(Exception ignore) {
				// In case of any errors during loading preferences, reset the stored value and continue with defaults
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("widget-text-view-percentage", 50);
				editor.apply();
			}
		}
		else {
			loadState = status.getStatusCode();
			percentage = status.getPercent();
		}

		// Update all
		int updated = 0;

		for(int id : widgets) {
			// Calls getDesign directly rather than through a Future, because this already runs on
			// the executor thread; waiting on a Future here would never finish.
			design = WidgetRegistry.getInstance().getDesign(id);

			// Skip if has been removed
			if(design == null) {
				continue;
			}

			// Fresh views for each widget, so no earlier widget's bitmap and intent go along
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.battery_snap_widget);

			// Update design
			container = inflateTextContainer(status, design);
			Bitmap bitmap = renderBitmap(container, loadState, percentage, design);
			remoteViews.setImageViewBitmap(R.id.WidgetButton, bitmap);

			// Add action to run configuration activity
			Intent intent = new Intent(context, ActivityLauncherProxy.class);
			// The per-widget type makes the intents differ under Intent.filterEquals. Otherwise
			// request code 0 with FLAG_UPDATE_CURRENT would make all widgets share one
			// PendingIntent, which would hold the last widget's id.
			intent.setType("widgetDesign/" + id);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			// noinspection WrongConstant
			remoteViews.setOnClickPendingIntent(R.id.WidgetButton, PendingIntent.getActivity(context,
			                                                                                 0, intent,
			                                                                                 PendingIntent.FLAG_UPDATE_CURRENT |
				                                                                                 PendingIntent.FLAG_MUTABLE));

			// Update widget appearance
			widgetManager.updateAppWidget(id, remoteViews);

			// Cool-down between updates
			if(++updated != widgets.length) {
				try {
					Thread.sleep(250);
				}
				catch(InterruptedException ignore) {
				}
			}
		}
	}

	private static void populateTextViews(ViewGroup container, final BatteryStatus status, final ReadableConfig design)
	{
		TextView        view;
		int             index, n;
		Metric          info;
		int             textColor;
		ApplicationMain context;
		String          timeValue = "";
		String          percentageValue = "";
		String          temperatureValue = "";
		String          voltageValue = "";
		String          durationValue = "";
		int             currentLoadState = 0;
		BatterySnapshot point;
		long            modifiedTime;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		context = ApplicationMain.getInstance();
		preferences = context.getPreferences();

		modifiedTime = System.currentTimeMillis();
		timeValue = Formatter.formatTime(modifiedTime);

		// Saved values are used only when there is no snapshot and the status is not synthetic. A
		// synthetic status without a snapshot takes the live branch. The service is started on the
		// fallback path.
		if((point = status.getSnapshot()) == null && !status.isSynthetic()) {
			percentageValue += preferences.getInt("widget-text-view-percentage", 50);
			percentageValue += '%';
			temperatureValue = preferences.getString("widget-text-view-temperature", "");
			voltageValue = preferences.getString("widget-text-view-voltage", "");
			currentLoadState = preferences.getInt("widget-text-view-load-state", 0);

			// Restore last stored time remaining
			durationValue = preferences.getString(remainingViewTag(currentLoadState), "");

			context.startService(new Intent(context, BatteryChangeService.class));
		}
		else {
			currentLoadState = status.getStatusCode();
			percentageValue += status.getPercent();
			percentageValue += '%';
			temperatureValue = Formatter.formatTemperature(status.getTemperature());
			// Example: 4123 becomes 4123 / 1000f = 4.123, giving "4.123 V".
			voltageValue += (float) status.getVoltage() / 1000;
			voltageValue += " V";

			// Load state 0 gets no remaining time, and the duration row is skipped below as well.
			if(currentLoadState != 0) {
				// Compute time remaining
				durationValue = Formatter.formatDurationShort(context,
				                                                     status.getTimeRemaining());
			}
			else {
				durationValue = "";
			}

			// Save current time remaining
			if(!status.isSynthetic()) {
				editor = preferences.edit();
				editor.putInt("widget-text-view-percentage", status.getPercent());
				editor.putString("widget-text-view-temperature", temperatureValue);
				editor.putString("widget-text-view-voltage", voltageValue);
				editor.putInt("widget-text-view-load-state", currentLoadState);
				editor.putString(remainingViewTag(currentLoadState), durationValue);
				// Synchronous write
				editor.commit();
			}
		}

		// The text colour depends on both the design and the load state.
		textColor = WidgetBitmaps.backgroundColor(design, currentLoadState);

		for(index = 0, n = Metric.values().length; index < n; index++) {
			// Skip invisible
			info = design.metricAt(index);
			if(!design.isEnabled(info) || (info == Metric.DURATION && currentLoadState == 0)) {
				continue;
			}

			// Build view
			view = createTextView();
			// The ordinal as id is what lets applyTextSizes find this view again.
			view.setId(info.ordinal());
			view.setTextColor(textColor);

			switch(info) {
			case LEVEL:
				view.setText(percentageValue);
				break;

			case VOLTAGE:
				view.setText(voltageValue);
				break;

			case TEMPERATURE:
				view.setText(temperatureValue);
				break;

			case DURATION:
				view.setText(durationValue);
				break;

			case TIME:
				view.setText(timeValue);
				break;

			default:
				break;
			}

			// Add view
			container.addView(view);
		}
	}
}
