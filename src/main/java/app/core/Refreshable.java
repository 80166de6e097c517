package app.core;

/**
 * Implemented by objects that can be told to reload their displayed state.
 */
public interface Refreshable {

    void refresh();
}
