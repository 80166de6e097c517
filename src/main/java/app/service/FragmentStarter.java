/*
 * A Task that, when executed, starts the stored intent for a result through the stored
 * LifecycleFragment with requestCode; a null intent makes execute do nothing.
 */
package app.service;

import android.content.Intent;

import app.api.LifecycleFragment;

final class FragmentStarter extends Task {
    final Intent intent;
    final LifecycleFragment fragment;
    final int requestCode;

    FragmentStarter(Intent intent, LifecycleFragment fragment, int requestCode) {
        this.intent = intent;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void execute() {
        if (intent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
