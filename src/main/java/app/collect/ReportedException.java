/*
 * Plain checked exception; the no-argument constructor leaves the message null.
 */
package app.collect;

/**
 * Checked exception carrying an optional message, handed to the error reporter for its stack trace.
 */
public class ReportedException extends Exception {
	public ReportedException(String message) {
		super(message);
	}
	public ReportedException() {}
}
