package app.ui;

/**
 * BaseActivity leaves isPremium to its concrete subclasses.
 */
public interface BaseActivity2 {
    boolean isPremium();
}
