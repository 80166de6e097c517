/*
 * Holds a shared zero-length Resumable array to return instead of allocating new empty arrays.
 */
package app.coroutines;

import app.execution.Resumable;

public abstract class EmptyStreams {
    public static final Resumable[] EMPTY_ARRAY = new Resumable[0];
}
