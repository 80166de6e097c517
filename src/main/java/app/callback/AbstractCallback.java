/*
 * Abstract base that implements Callback but adds no members, leaving all behavior to subclasses.
 */
package app.callback;

import app.hooks.Callback;

public abstract class AbstractCallback implements Callback {
}
