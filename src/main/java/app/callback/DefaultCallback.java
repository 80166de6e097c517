/*
 * Final, empty implementation of Callback that declares no members of its own.
 */
package app.callback;

import app.hooks.Callback;

public final class DefaultCallback implements Callback {
}
