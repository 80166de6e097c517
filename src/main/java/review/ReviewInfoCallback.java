/*
 * Turns the reply bundle into a ReviewInfoValue and completes the pending request with it, after
 * the base class has released the request and logged the call.
 */
package review;

import android.app.PendingIntent;
import android.os.Bundle;

import playcore.Logger2;

import tasks.PendingResultSource;

/**
 * Completes a review info request with the received confirmation intent.
 */
final class ReviewInfoCallback extends ReviewCallback {

    ReviewInfoCallback(ReviewEngine engine, PendingResultSource task, String str) {
        super(engine, new Logger2("OnRequestInstallCallback"), task);
    }

    @Override
    public final void onGetLaunchReviewFlowInfo(Bundle bundle) {
        super.onGetLaunchReviewFlowInfo(bundle);
        // If confirmation_intent is missing, the ReviewInfoValue constructor throws
        // NullPointerException, and the request is then not completed here. A missing
        // is_review_no_op flag reads as false.
        PendingIntent intent = (PendingIntent)bundle.get("confirmation_intent");
        boolean noOp = bundle.getBoolean("is_review_no_op");
        taskCompletionSource.complete(new ReviewInfoValue(intent, noOp));
    }
}
