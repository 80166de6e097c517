/*
 * Rethrows an abort exception unless it was raised for the given owner.
 */
package app.coroutines;

public abstract class AbortChecks {
    public static final void check(final AbortFlowException exception, final Object owner) {
        // The test uses reference identity, so only the exact owner object swallows the exception.
        if (exception.value != owner) {
            throw exception;
        }
    }
}
