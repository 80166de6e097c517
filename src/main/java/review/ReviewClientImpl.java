/*
 * Review client entry points. Info requests go straight to the engine. Launching the flow starts a
 * wrapper activity that carries the confirmation intent and a result receiver; the receiver's
 * callback runs on the main-thread handler and completes the pending result returned to the
 * caller.
 */
package review;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import tasks.PendingResult;
import tasks.PendingResultSource;
import tasks.PendingResults;

public final class ReviewClientImpl implements ReviewClient {
    /**
     * Bound to the main looper, so the receiver's onReceiveResult is delivered on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ReviewEngine manager;

    ReviewClientImpl(ReviewEngine manager) {
        this.manager = manager;
    }

    @Override
    public final PendingResult requestReviewInfo() {
        return manager.requestReviewInfo();
    }

    @Override
    public final PendingResult launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // A no-op info shows no UI, and the returned result is already completed with null.
        if (reviewInfo.isNoOp()) {
            return PendingResults.completed(null);
        } else {
            Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.pendingIntent());
            // Hands the caller's current system UI visibility flags to the wrapper activity under
            // window_flags.
            intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
            PendingResultSource resultSource = new PendingResultSource();
            Handler handler = this.handler;
            // The receiver completes resultSource when the wrapper reports any result; the result
            // code is never examined.
            intent.putExtra("result_receiver", new ReviewResultReceiver(this, handler, resultSource));
            activity.startActivity(intent);
            return resultSource.getPendingResult();
        }
    }
}
