/*
 * Carries the outcome from the wrapper activity back to the caller. Any result it receives,
 * whatever its code or data, completes the pending launch result with null.
 */
package review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import tasks.PendingResultSource;

/**
 * Completes the result returned by {@code launchReviewFlow()}.
 */
final class ReviewResultReceiver extends ResultReceiver {
    final PendingResultSource taskCompletionSource;

    ReviewResultReceiver(ReviewClientImpl client, Handler handler, PendingResultSource resultSource) {
        // The handler decides which thread onReceiveResult runs on.
        super(handler);
        this.taskCompletionSource = resultSource;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        this.taskCompletionSource.complete(null);
    }
}
