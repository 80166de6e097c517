/*
 * Walks every screen and dialog the start menu reaches on a 360 by 740 dp phone, and each screen's
 * tabs. It sends six battery readings, launches the app and checks its window. Then it follows
 * each WALK row: the first button opens a screen or dialog, and the rest of the row are touched on
 * that screen. Last it opens the options menu and its about entry. follow, touch and check all
 * rest on reach, which scrolls a view into view, asserts where it lies and finds what a touch at
 * its centre lands on, and on shown, which lists the visible view tree.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import start.AppHost;

/**
 * The screens within reach of the start on a phone of 360 by 740 dp, drawn as a device draws them and
 * followed by touch: every control and text shows whole, on the screen below the action bar, in a colour
 * apart from its background, and a touch at its centre reaches the control itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
	/** The switcher's buttons, each with the controls of its screen that open a dialog. */
	static final int[][] WALK = {{R.id.ButtonDisplayInstantDetails, R.id.TableDetail}, {R.id.ButtonDisplayHistoricalDetails},
			{R.id.ButtonDisplayGraphs}, {R.id.ButtonDisplayDynGraph, R.id.ValueSelector}, {R.id.ButtonShowGlobalData, R.id.data_upload_info},
			{R.id.ButtonShareData, R.id.edit_name, R.id.show_share_id, R.id.add_shared_device}, {R.id.ButtonChooseWidget},
			{R.id.ButtonAllowNotifications}, {R.id.ButtonGoXtra}, {R.id.ButtonDisplaySystemInfo}};

	@Test
	public void everyScreenFromTheStartShowsItsControlsWholeAndTakesTheirTouch() throws Exception {
		shadowOf(AppHost.app()).checkActivities(true); // no system battery screen here: system info shows its dialog
		// Six readings, levels 70 down to 65, with 3900 plus the level as the fourth argument
		// (3970 down to 3965), all sent before launch so the screens open on them.
		for (int level = 70; level > 64; level--) {
			AppHost.sendBattery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900 + level, 280);
			DetailsJobsTest.tick();
		}
		Activity menu = AppHost.launchApp();
		check(menu.getWindow().getDecorView());
		for (int[] way : WALK) {
			// Every row starts from the menu; the returned screen is the one whose controls the
			// rest of the row touches, or the menu itself when the first button only opened a
			// dialog.
			Activity screen = follow(menu, menu.getWindow().getDecorView(), menu.findViewById(way[0]));
			for (int i = 1; i < way.length; i++) {
				follow(screen, screen.getWindow().getDecorView(), screen.findViewById(way[i]));
			}
		}
		// The options menu, through the action bar's overflow button and the list it drops down.
		View window = menu.getWindow().getDecorView();
		// The overflow button is found by its class's simple name; touching it opens a popup
		// window whose root view is checked next.
		for (View v : shown(window, new ArrayList<View>()))
			if (v.getClass().getSimpleName().equals("OverflowMenuButton"))
				touch(window, v);
		View list = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().getRootView();
		check(list);
		for (View v : shown(list, new ArrayList<View>()))
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(menu.getString(R.string.menu_about)))
				follow(menu, list, v);
	}

	/** Touches control, then checks the screen or the dialog it opened; returns the screen, else from. */
	static Activity follow(Activity from, View root, View control) throws Exception {
		// Kept so that a dialog left from an earlier step is not taken for the one this touch
		// opens.
		Dialog before = ShadowDialog.getLatestDialog();
		touch(root, control);
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next != null) {
			// The intent's component class is built and set up through resume and visible, as the
			// platform would start it.
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			for (View v : shown(screen.getWindow().getDecorView(), new ArrayList<View>())) {
				if (v instanceof SurfaceView) { // the surface a device creates once the view is laid out; then the graph's captions
					for (SurfaceHolder.Callback c : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())
						c.surfaceChanged(((SurfaceView) v).getHolder(), 0, v.getWidth(), v.getHeight());
					TextView details = screen.findViewById(R.id.ButtonShowSnapshotDetails);
					GraphJobsTest.waitFor(() -> details.length() > 0);
				}
			}
			// Runs after any surface wait, so the check sees the screen's content.
			DetailsJobsTest.tick();
			check(screen.getWindow().getDecorView());
			for (View v : shown(screen.getWindow().getDecorView(), new ArrayList<View>())) {
				if (v instanceof TabLayout) {
					// Tabs are touched in order and the screen is rechecked after each, so the
					// last tab stays selected.
					for (int t = 0; t < ((TabLayout) v).getTabCount(); t++) {
						touch(screen.getWindow().getDecorView(), ((TabLayout) v).getTabAt(t).view);
						DetailsJobsTest.tick();
						check(screen.getWindow().getDecorView());
					}
				}
			}
			return screen;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A touch that started no activity must have shown a new dialog, a different object from
		// the one seen before the touch.
		assertTrue("nothing opened by " + control, dialog != before && dialog.isShowing());
		check(dialog.getWindow().getDecorView());
		// Dismissed so the next step's check and dialog comparison do not see it.
		dialog.dismiss();
		return from;
	}

	/** Checks control as check does, then touches its centre. */
	static void touch(View root, View control) {
		// A null point means the control stopped being shown, which fails here as hidden.
		int[] at = reach(root, control);
		assertNotNull(control + " hidden", at);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a list clicks its row once the row has shown pressed
		AppHost.settle();
	}

	/** Each control and text of the window of root: shown whole, on the screen, readable, and the touch's target. */
	static void check(View root) throws Exception {
		AppHost.settle();
		Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		drawn.eraseColor(Color.BLACK); // what a dialog dims
		root.draw(new Canvas(drawn));
		List<View> controls = new ArrayList<View>();
		for (View v : shown(root, new ArrayList<View>())) {
			String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
			// Clickable views are kept for the touch pass even without text; views that are
			// neither clickable nor have text are skipped.
			if (v.isClickable() || v.hasOnClickListeners())
				controls.add(v);
			else if (text.length() == 0)
				continue;
			String what = v + " '" + text + "'";
			assertTrue(what + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
			if (text.length() > 0) {
				TextView label = (TextView) v;
				Layout lines = label.getLayout();
				// The text's laid-out height must fit inside the view less its compound paddings,
				// or some lines are clipped.
				assertTrue(what + " cut", lines.getHeight() <= v.getHeight() - label.getCompoundPaddingTop() - label.getCompoundPaddingBottom());
				// the background as drawn just beside the first line, else just over it
				int[] at = new int[2];
				v.getLocationInWindow(at);
				int left = at[0] + label.getCompoundPaddingLeft(), top = at[1] + label.getCompoundPaddingTop();
				int y = top + (lines.getLineTop(0) + lines.getLineBottom(0)) / 2;
				// Three sample points: 3 px left of the first line's start, 3 px right of its end,
				// and 1 px inside its top-left corner. Only the first point inside the visible
				// rectangle is tested; if none is inside, no colour is checked.
				int[][] beside = {{left + (int) lines.getLineLeft(0) - 3, y}, {left + (int) lines.getLineRight(0) + 3, y},
						{left + (int) lines.getLineLeft(0) + 1, top + lines.getLineTop(0) + 1}};
				Rect seen = new Rect();
				boolean visible = v.getGlobalVisibleRect(seen);
				for (int[] p : beside) {
					if (visible && seen.contains(p[0], p[1])) {
						// A ratio of at least 1.5 is required; white on black gives 21.
						assertTrue(what + " in the colour of its background", contrast(label.getCurrentTextColor(), drawn.getPixel(p[0], p[1])) >= 1.5);
						break;
					}
				}
			}
		}
		// The touch pass runs only after every text is checked, and it skips controls that are no
		// longer shown.
		for (View v : controls)
			if (v.isShown())
				reach(root, v);
	}

	/**
	 * Scrolls v into view; asserts it lies on the screen, below the bars for content, and that a touch there reaches it
	 * (a list takes its rows' touches). Returns that point, or null when v went meanwhile.
	 */
	static int[] reach(View root, View v) {
		// With immediate true the scroll jumps rather than animates, so positions hold right after
		// settle.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		AppHost.settle();
		if (!v.isShown()) // a loading overlay that its load hid meanwhile
			return null;
		View content = root.findViewById(android.R.id.content);
		// Views under the content frame must lie within it, below the action bar; others, such as
		// the bar's own buttons or a popup's rows, are bounded by the whole root.
		if (content == null || !inside(v, content))
			content = root;
		int[] at = new int[2];
		content.getLocationInWindow(at);
		Rect area = new Rect(at[0], at[1], at[0] + content.getWidth(), at[1] + content.getHeight());
		v.getLocationInWindow(at);
		Rect place = new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
		// A view taller than the area need only overlap it, since it can never show whole; any
		// other view must lie fully inside.
		boolean tall = place.height() > area.height();
		assertTrue(v + " off the screen at " + place, area.left <= place.left && place.right <= area.right
				&& (tall ? Rect.intersects(place, area) : area.top <= place.top && place.bottom <= area.bottom));
		// The touch row is the middle of the overlap: for place top 40, bottom 400 and area top
		// 80, y = (80 + 400) / 2 = 240.
		int x = place.centerX(), y = (Math.max(place.top, area.top) + Math.min(place.bottom, area.bottom)) / 2;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		View target = target(root);
		// Cancelling after the down finds the target without firing a click.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y, 0));
		// The target must be v or lie inside it; a list may instead take the touch for a row
		// inside it.
		assertTrue(v + " covered by " + target, inside(target, v) || target instanceof AbsListView && inside(v, target));
		return new int[] {x, y};
	}

	static boolean inside(View v, View group) {
		// Walks up from v to group; reaching a parent that is not a View before group means v is
		// outside it. If v is group itself, the result is true.
		for (View p = v; p != group; p = (View) p.getParent())
			if (!(p.getParent() instanceof View))
				return false;
		return true;
	}

	/** The view that took the last touch down, down the chain of each group's touch target. */
	static View target(View root) {
		try {
			Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
			first.setAccessible(true);
			View v = root;
			// Each group records the child that took the down in a linked touch target; following
			// those child fields down ends at the view that took the touch.
			for (Object t; v instanceof ViewGroup && (t = first.get(v)) != null;) {
				Field child = t.getClass().getDeclaredField("child");
				child.setAccessible(true);
				v = (View) child.get(t);
			}
			return v;
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test instead of guessing a target.
			throw new AssertionError(e);
		}
	}

	static List<View> shown(View v, List<View> out) {
		// Only VISIBLE views are listed and descended into, so an invisible or gone view hides its
		// whole subtree. The order is parent before children.
		if (v.getVisibility() == View.VISIBLE) {
			out.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
				shown(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** The contrast ratio of text drawn over background. */
	static double contrast(int text, int background) {
		float a = Color.alpha(text) / 255f;
		// The text colour is blended over the background by its alpha: an alpha of 128 gives a =
		// 0.502, about half of each.
		double l1 = luminance(Color.rgb((int) (Color.red(text) * a + Color.red(background) * (1 - a)),
				(int) (Color.green(text) * a + Color.green(background) * (1 - a)), (int) (Color.blue(text) * a + Color.blue(background) * (1 - a))));
		double l2 = luminance(background);
		// The 0.05 offset keeps black from dividing by zero: white over black gives (1 + 0.05) /
		// (0 + 0.05) = 21.
		return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
	}

	static double luminance(int color) {
		double l = 0;
		double[] weights = {0.2126, 0.7152, 0.0722};
		int[] parts = {Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < 3; i++) {
			double c = parts[i] / 255.0;
			// Each sRGB channel is linearised before it is weighted; the weights sum to 1, so
			// white gives 1. A channel of 128 gives c = 0.502 and ((0.502 + 0.055) / 1.055)^2.4,
			// about 0.216.
			l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return l;
	}
}
