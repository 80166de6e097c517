/*
 * Checks the widget's design string, metric order, metric sizes and bitmap choice under
 * Robolectric. Each test builds a BatteryConfig from a name or a string and compares the text it
 * writes back, or what it draws, with expected strings. Because of this, the exact key order and
 * defaults in DEFAULTS are part of what the tests pin down. Two helpers flatten results into
 * comparable text: texts lists each child view's id and text, and drawn returns the shadow
 * description of a built bitmap.
 */
package app.norlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.widgetconfiguration.WidgetConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the widget and its configuration rest on: the design string, metric order and sizes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	/**
	 * Every key of a default config, in the order toString writes them; other expected strings are
	 * made by replacing single pairs in it.
	 */
	private static final String DEFAULTS = "glass_battery?ts=80&tl=90&tt=100&is=70&il=50&it=100&lc=60&dd=y&dl=y&dv=n"
			+ "&dt=y&dT=n&dd-o=1&dl-o=0&dv-o=3&dt-o=2&dT-o=4&dd-s=200&dl-s=300&dv-s=150&dt-s=150&dT-s=200&omg=n";

	@Test
	public void designStringHoldsEverySettingAndReadsBack() {
		BatteryConfig config = new BatteryConfig();
		assertEquals(DEFAULTS, config.toString());
		config.setName("battery");
		config.setIdleStart(5);
		config.setTimeTotal(40);
		config.setLevelCount(100);
		config.setEnabled(Metric.VOLTAGE, true);
		config.setOmg(true);
		// Moving LEVEL up swaps its order value with DURATION's, so dd-o goes from 1 to 0 and dl-o
		// from 0 to 1 in the expected string.
		config.moveUp(Metric.LEVEL);
		String code = config.toString();
		assertEquals("battery?ts=80&tl=90&tt=40&is=5&il=50&it=100&lc=100&dd=y&dl=y&dv=y&dt=y&dT=n&dd-o=0&dl-o=1"
				+ "&dv-o=3&dt-o=2&dT-o=4&dd-s=200&dl-s=300&dv-s=150&dt-s=150&dT-s=200&omg=y", code);
		// Parsing the string and copying through the ReadableConfig constructor must both
		// reproduce the same text.
		assertEquals(code, new BatteryConfig(code).toString());
		assertEquals(code, new BatteryConfig((ReadableConfig) config).toString());
		// A picked design: defaults for the keys it lacks, the flag only "y" sets, omg kept.
		config.applyParams("glass_battery?lc=30&dl=Y");
		assertEquals(DEFAULTS.replace("lc=60", "lc=30").replace("dl=y", "dl=n").replace("omg=n", "omg=y"), config.toString());
	}

	@Test
	public void metricsKeepAnOrderAndTheWidgetShowsTheEnabledOnesInIt() {
		BatteryConfig config = new BatteryConfig("battery");
		// LEVEL starts at index 0 and TIME at the last index, so neither can move further and null
		// cannot move at all; as the order below shows, "up" means towards a higher index.
		assertFalse(config.canMoveDown(Metric.LEVEL) || config.canMoveUp(Metric.TIME) || config.canMoveUp(null));
		config.moveUp(Metric.LEVEL);
		config.moveDown(Metric.TIME);
		config.setEnabled(Metric.TIME, true);
		// LEVEL moved up swaps with DURATION, and TIME moved down swaps with the metric just below
		// it, VOLTAGE.
		Metric[] order = { Metric.DURATION, Metric.LEVEL, Metric.TEMPERATURE, Metric.TIME, Metric.VOLTAGE };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], config.metricAt(i));
		}
		// A preview status (charging), then a live one without any snapshot yet: no duration then.
		String time = Formatter.formatTime(System.currentTimeMillis());
		// Texts follow metric order and are prefixed by view id; VOLTAGE is missing because it is
		// disabled in this config.
		assertEquals("[1:" + Formatter.formatDurationShort(ApplicationMain.getInstance(), 65879996) + ", 0:70%, 2:23.4℃, 4:" + time + "]",
				texts(WidgetRenderer.inflateTextContainer(WidgetConfiguration.getPreviewSettings(), config)));
		// With the live status and no snapshot, the duration view is left out and the temperature
		// text is empty, while level and time still show.
		assertEquals("[0:50%, 2:, 4:" + time + "]",
				texts(WidgetRenderer.inflateTextContainer(ApplicationMain.getInstance().getLevelHistory(), config)));
	}

	/**
	 * Every child is cast to TextView, so a container holding another view type makes this throw.
	 */
	private static String texts(android.view.View container) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
			TextView view = (TextView) ((ViewGroup) container).getChildAt(i);
			texts.add(view.getId() + ":" + view.getText());
		}
		return texts.toString();
	}

	@Test
	public void metricSizesShareTheThresholdAndKeepTheirTotal() {
		BatteryConfig config = new BatteryConfig("battery");
		config.setThreshold(50);
		// 50 shared by the enabled weights 300, 200, 150; a hidden metric gets nothing.
		assertEquals("23 15 11 0", Metric.LEVEL.valueFor(config) + " " + Metric.DURATION.valueFor(config) + " "
				+ Metric.TEMPERATURE.valueFor(config) + " " + Metric.VOLTAGE.valueFor(config));
		// The shares above match 50 × weight / 650, truncated: 23.07 gives 23, 15.38 gives 15 and
		// 11.5 gives 11.
		assertTrue(config.increase(Metric.LEVEL));
		// One increase adds 20, taking LEVEL from 300 to 320.
		assertEquals(320, config.getMetricValue(Metric.LEVEL));
		// The default weights sum to 1000 and each step keeps that total, so LEVEL can only grow
		// while the other metrics still have weight to give up.
		while (config.canIncrease(Metric.LEVEL)) {
			config.increase(Metric.LEVEL);
			assertEquals(1000, total(config));
		}
		assertFalse(config.increase(Metric.LEVEL) || config.canDecrease(Metric.TIME));
		assertTrue(config.decrease(Metric.LEVEL));
		// Once LEVEL cannot grow, TIME cannot shrink; one decrease then leaves LEVEL at 980 with
		// TIME at 5 and the total still 1000.
		assertEquals("980 1000 5", config.getMetricValue(Metric.LEVEL) + " " + total(config) + " " + config.getMetricValue(Metric.TIME));
		while (config.canDecrease(Metric.LEVEL)) {
			config.decrease(Metric.LEVEL);
			assertEquals(1000, total(config));
		}
		// The design's text box, in dp of the 160 dpi image, scaled to the bitmap's density.
		Area area = Area.fromResources(ApplicationMain.getInstance().getResources(), R.array.widget_battery_area);
		// 320 is twice the image's 160 dpi, so every value read from the resource is doubled.
		area.scale(320);
		assertEquals("[32,16,80,116]", area.toString());
	}

	private static int total(BatteryConfig config) {
		int sum = 0;
		for (Metric metric : Metric.values()) {
			sum += config.getMetricValue(metric);
		}
		return sum;
	}

	@Test
	public void designImageFollowsItsNameLevelCountAndTheAddOn() {
		assertTrue(drawn("glass_battery", 25).contains("drawable/widget_glass_battery with ColorMatrixColorFilter at (0,54)"));
		// An Xtra design without the add-on, or an unknown name, draws the plain battery.
		assertTrue(drawn("xtra_gold", 25).contains("drawable/widget_battery with"));
		assertTrue(drawn("nothing", 25).contains("drawable/widget_battery with"));
		// 100 levels or more: one tint over the whole image, no level cut.
		String whole = drawn("glass_battery?lc=100", 25);
		assertFalse(whole, whole.contains("(0,54)"));
	}

	private static String drawn(String design, int level) {
		// Builds the bitmap for a design string and a level and returns Robolectric's description
		// of the drawing calls, naming each drawable, filter and position.
		return shadowOf(WidgetBitmaps.buildWidgetBitmap(new BatteryConfig(design), level, 1)).getDescription();
	}
}
