/*
 * Keeps a map from app widget id to design config in step with the widgets the system reports, and
 * saves every change through the app settings. Public methods submit work to one private
 * single-thread executor and return a Future or return at once. Each task first calls
 * ensureInitialized, so designs are read and changed only on that thread. onInitialize runs the
 * one-time load: it syncs the map with the installed ids, redraws the widgets and registers on the
 * event bus. Static helpers ask AppWidgetManager for the installed widget ids.
 */
package app.norlario;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.util.SparseArray;

import app.snapshot.WidgetStyles;
import app.collect.ReportedException;
import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.trace.Tracer;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public class WidgetRegistry extends Tracer
{
	private final static String LOG_TAG = "m";

	/**
	 * Read and written by tasks on the executor thread; callers on other threads get a copy
	 * through snapshot.
	 */
	SparseArray designs;

	static WidgetRegistry instance;
	/**
	 * Hands back a copy, so a caller can iterate the result on its own thread while the executor
	 * goes on changing the original.
	 */
	Callable              loadTask;
	private ExecutorService executor;
	/**
	 * The most recently queued redraw; scheduleWidgetUpdate cancels and replaces it.
	 */
	private FutureTask      pendingUpdate;

	private WidgetRegistry()
	{
		loadTask = new Callable<SparseArray<ReadableConfig>>()
		{
			@Override
			public SparseArray<ReadableConfig> call()
			{
				ensureInitialized();

				return snapshot(designs);
			}
		};

		executor = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				return new Thread(r, "bs_wss");
			}
		});
	}

	static SparseArray snapshot(SparseArray target)
	{
		return copySparseArray(target);
	}

	@SuppressWarnings("unchecked")
	private static SparseArray copySparseArray(SparseArray source)
	{
		int index, n;
		SparseArray target;

		// The copy is shallow and keeps key order: both arrays hold the same config objects. It is
		// sized to the source so it never has to grow.
		target = new SparseArray(n = source.size());

		for(index = 0; index < n; index++) {
			target.put(source.keyAt(index), source.valueAt(index));
		}

		return target;
	}

	public static int[] getWidgetIds()
	{
		try {
			// Lists every widget instance bound to WidgetProvider. Any exception is reported and
			// gives null, which getWidgetCount treats as zero widgets and syncDesigns treats as
			// "skip reconciliation".
			return getAppWidgetManager().getAppWidgetIds(new ComponentName(ApplicationMain.getInstance(), WidgetProvider.class));
		}
		catch(Exception error) {
			ErrorReporter.reportException(LOG_TAG, ErrorCode.E0028 + "Problem to get widget ids", error);
			return null;
		}
	}

	public static AppWidgetManager getAppWidgetManager()
	{
		// Get widget manager
		AppWidgetManager manager = AppWidgetManager.getInstance(ApplicationMain.getInstance());
		// A missing manager is only reported and null is still returned, so every caller has to
		// check it; updateAllWidgets does.
		if(manager == null) {
			ErrorReporter.reportException(LOG_TAG, ErrorCode.E0029 + "Could not get AppWidgetManager", new ReportedException());
		}

		return manager;
	}

	public static WidgetRegistry getInstance()
	{
		if(instance == null) {
			instance = new WidgetRegistry();
		}

		return instance;
	}

	public static int getWidgetCount()
	{
		int[] widgetIds = WidgetRegistry.getWidgetIds();
		if(widgetIds != null) {
			return widgetIds.length;
		}
		else {
			return 0;
		}
	}

	public static boolean hasWidgets()
	{
		return getWidgetCount() > 0;
	}


	private void syncDesigns()
	{
		int[] widgetIds;
		Set<Integer> set;
		Integer key;
		ArrayList<Integer> remove;
		WidgetStyles settings;

		settings = ApplicationMain.getSettings();
		designs = settings.loadAll();
		if(designs == null) {
			designs = new SparseArray<>();
		}

		widgetIds = getWidgetIds();
		if(widgetIds != null) {
			set = new HashSet<>();
			// List real widget IDs in this collection
			for(int id : widgetIds) {
				set.add(id);
			}

			// Add a default design for installed widgets without one
			for(Integer id : set) {
				// Example: installed ids {3, 7} and saved designs {7, 9}. Widget 3 gets a default
				// "battery" config, which is also saved; 9 is dropped from settings here and from
				// the map below.
				if(designs.get(id) == null) {
					BatteryConfig design = new BatteryConfig("battery");
					designs.put(id, design);
					settings.save(id, design);
				}
			}

			// Mark for removal all widgets that are not installed
			remove = new ArrayList<>();
			// Keys are only collected here and removed in a separate loop, because removing
			// entries while walking keyAt indices against a fixed n1 would shift the entries and
			// skip some.
			for(int index1 = 0, n1 = designs.size(); index1 < n1; index1++) {
				key = designs.keyAt(index1);
				// An entry under key -1 is never pruned, even though no installed widget has that
				// id.
				if(key == -1 || set.contains(key)) {
					continue;
				}

				settings.remove(key);
				remove.add(key);
			}

			// Remove all marked widgets
			for(Integer id : remove) {
				designs.remove(id);
			}
		}
		else {
			// Without ids the map stays exactly as loaded from settings: no defaults are added and
			// nothing is pruned.
			ErrorReporter.report(LOG_TAG, "Could not get widget ids from widget manager");
		}
	}

	@Override
	protected void onInitialize()
	{
		Tracer.checkOnThread("bs_wss");

		// state moves 0 to 1 to 2 and is set to 1 before refresh, so a nested call made during
		// loading does not start the load again. The event bus registration comes after loading,
		// so handlers only ever see loaded designs.
		if(state == 0) {
			state = 1;

			// Initialize
			refresh();

			state = 2;
			ApplicationMain.getInstance().getEventBus()
			               .register(this);
		}
	}

	public void removeDesign(final int appWidgetId)
	{
		// An unknown id does nothing. The ping is sent only after the design has left both the map
		// and the settings.
		executor.execute(() -> {
			ensureInitialized();

			ReadableConfig data;
			data = (ReadableConfig) designs.get(appWidgetId);
			if(data != null) {
				designs.remove(appWidgetId);
				ApplicationMain.getSettings().remove(appWidgetId);

				WidgetPingSender.notifyWidgetRemoved((BatteryConfig) data);
			}
		});
	}

	/**
	 * The Future yields the widget's config, or null when it has none.
	 */
	public Future getDesignAsync(final int appWidgetId)
	{
		return executor.submit(() -> {
			return getDesign(appWidgetId);
		});
	}

	ReadableConfig getDesign(int widgetId)
	{
		// Check if designs have been loaded
		ensureInitialized();

		return (ReadableConfig) designs.get(widgetId);
	}

	public Future loadAllDesigns()
	{
		return executor.submit(loadTask);
	}

	/**
	 * The ensureInitialized call here runs inside the executor, like the other accessors.
	 */
	public Future hasDesign(final int appWidgetId)
	{
		return executor.submit(()-> {
			// Check designs have been loaded
			ensureInitialized();

			return designs.indexOfKey(appWidgetId) >= 0;
		});
	}

	/**
	 * Runs on the calling thread, and updateAllWidgets checks that this is the executor thread, so
	 * refresh must only be called from tasks on that executor.
	 */
	void refresh()
	{
		syncDesigns();

		// Update AppWidgets
		WidgetRenderer.updateAllWidgets();
	}

	public void putDesign(final int widgetId, final BatteryConfig design)
	{
		// Writes the map first and then the settings; unlike removal, this sends no ping.
		executor.execute(()->
		{
			// Make sure widgets are in sync
			ensureInitialized();

			// Update original design
			designs.put(widgetId, design);

			// Save design to settings
			ApplicationMain.getSettings().save(widgetId, design);
		});
	}

	/**
	 * Synchronized so that two callers cannot both read and replace pendingUpdate at once. The
	 * thread check forbids calling this from the executor thread. cancel(false) stops a redraw
	 * only if it is still queued; one already running finishes.
	 */
	public synchronized void scheduleWidgetUpdate()
	{
		Tracer.checkNotOnThread("bs_wss");

		// Cancel previous task
		if(pendingUpdate != null) {
			pendingUpdate.cancel(false);
		}

		// Create new future task for updating widgets
		pendingUpdate = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call()
			{
				WidgetRenderer.updateAllWidgets();
				return null;
			}
		});
		// A cancelled FutureTask does nothing when the executor reaches it, so a burst of calls
		// leaves only the last queued redraw to draw.
		executor.submit(pendingUpdate);
	}

	/**
	 * Called when the app is hidden from the main menu: the widgets are redrawn.
	 */
	public void hide()
	{
		scheduleWidgetUpdate();
	}
}
