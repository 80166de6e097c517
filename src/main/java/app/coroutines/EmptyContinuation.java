/*
 * Stateless Resumable singleton whose context is always the empty execution context and which
 * discards any result passed to it.
 */
package app.coroutines;

import app.execution.EmptyExecutionContext;
import app.execution.ExecutionContext;
import app.execution.Resumable;

final class EmptyContinuation implements Resumable {

    public static final EmptyContinuation INSTANCE;

    private static final ExecutionContext EMPTY_CONTEXT;

    @Override
    public ExecutionContext getContext() {
        return EMPTY_CONTEXT;
    }

    /**
     * Intentionally a no-op; callers get no feedback from resuming this continuation.
     */
    @Override
    public void resumeWith(final Object result) {
    }

    private EmptyContinuation() {
    }

    static {
        INSTANCE = new EmptyContinuation();
        EMPTY_CONTEXT = EmptyExecutionContext.INSTANCE;
    }
}
