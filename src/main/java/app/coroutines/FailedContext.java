/*
 * ExecutionContext that carries a failure cause while answering every query by forwarding it to a
 * wrapped context.
 */
package app.coroutines;

import app.execution.ExecutionContext;
import app.functional.BiMapper;

public final class FailedContext implements ExecutionContext {
    /**
     * Exposed directly; no method of this class reads it.
     */
    public final Throwable cause;

    private final ExecutionContext delegate;

    public FailedContext(Throwable cause, ExecutionContext delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    /**
     * Because each operation returns the delegate's result, the value from plus or minusKey is no
     * longer a FailedContext and no longer carries the cause.
     */
    @Override
    public ExecutionContext plus(ExecutionContext context) {
        return this.delegate.plus(context);
    }

    @Override
    public Object fold(Object initial, BiMapper operation) {
        return this.delegate.fold(initial, operation);
    }

    @Override
    public ExecutionContext.Element get(ExecutionContext.Key key) {
        return this.delegate.get(key);
    }

    @Override
    public ExecutionContext minusKey(ExecutionContext.Key key) {
        return this.delegate.minusKey(key);
    }
}
