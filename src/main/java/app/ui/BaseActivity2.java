package app.ui;

/**
 * BaseActivity leaves isActive to its concrete subclasses.
 */
public interface BaseActivity2 {
    boolean isActive();
}
