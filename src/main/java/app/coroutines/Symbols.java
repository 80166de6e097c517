/*
 * Three separate Marker instances labelled NULL, UNINITIALIZED and DONE, each created once when
 * the class loads.
 */
package app.coroutines;

import app.internal.Marker;

public abstract class Symbols {

    public static final Marker NULL;

    public static final Marker UNINITIALIZED;

    public static final Marker DONE;

    static {
        NULL = new Marker("NULL");
        UNINITIALIZED = new Marker("UNINITIALIZED");
        DONE = new Marker("DONE");
    }
}
