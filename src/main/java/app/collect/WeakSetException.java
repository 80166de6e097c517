package app.collect;

/**
 * Checked exception carrying an optional message.
 */
public class WeakSetException extends Exception {
	public WeakSetException(String message) {
		super(message);
	}
	public WeakSetException() {}
}
