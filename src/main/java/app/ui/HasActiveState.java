/*
 * One method reports whether the implementing object is active.
 */
package app.ui;

/**
 * BaseActivity leaves isActive to its concrete subclasses.
 */
public interface HasActiveState {
    boolean isActive();
}
