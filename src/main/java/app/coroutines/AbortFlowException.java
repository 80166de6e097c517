/*
 * Cancellation signal that records which owner aborted a flow, built without a captured stack
 * trace.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    /**
     * Transient, so the owner reference is not serialized with the exception.
     */
    public final transient Object value;

    public AbortFlowException(final Object owner) {
        super("Flow was aborted, no more elements needed");
        this.value = owner;
    }

    /**
     * Replacing the stack with an empty array keeps each construction cheap.
     */
    @Override
    public Throwable fillInStackTrace() {
        this.setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
