/*
 * Abstract pair of operations: test an owner, or split it into Resumables.
 */
package app.coroutines;

import app.execution.Resumable;

public abstract class ResultSplitter {
    public abstract boolean matches(Object owner);
    public abstract Resumable[] split(Object owner);
}
