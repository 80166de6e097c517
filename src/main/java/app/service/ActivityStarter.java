/*
 * A Task that, when executed, starts the stored intent from the stored activity for a result with
 * requestCode; a null intent makes execute do nothing.
 */
package app.service;

import android.app.Activity;
import android.content.Intent;

final class ActivityStarter extends Task {
    final Intent intent;
    final Activity activity;
    final int requestCode;

    ActivityStarter(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void execute() {
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
