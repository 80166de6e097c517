/*
 * Subclasses override onInitialize and call ensureInitialized. The base keeps no guard of its own,
 * so onInitialize runs on every call unless the subclass checks state itself.
 */
package app.trace;

import android.util.Log;

/**
 * Base of the long-lived managers: lazy initialization through a state the subclass guards, and
 * checks of the thread a call runs on. A check reports a wrong thread in the log; it never throws.
 */
public abstract class Tracer {
	private static final String TAG = "Tracer";

	protected int state;

	protected void trace() {
	}

	protected void onInitialize() {
	}

	protected void ensureInitialized() {
		onInitialize();
	}

	public static void checkOnThread(String name) {
		String current = Thread.currentThread().getName();
		// Only names are compared, so another thread with the same name passes.
		if (!current.equals(name)) {
			Log.w(TAG, "Expected thread " + name + " but running on " + current);
		}
	}

	public static void checkNotOnThread(String name) {
		String current = Thread.currentThread().getName();
		if (current.equals(name)) {
			Log.w(TAG, "Must not run on thread " + name);
		}
	}
}
