/*
 * Common base for replies to a review info request. On a reply it removes its own request from the
 * engine's session, when there is one, and logs the call. ReviewInfoCallback calls this first and
 * then completes the shared taskCompletionSource.
 */
package review;

import android.os.Bundle;

import playcore.Logger2;
import playcore.ReviewServiceCallback;
import playcore.ReviewSession;

import tasks.PendingResultSource;

/**
 * Base callback for a review info request: releases the pending request and logs the call.
 */
abstract class ReviewCallback extends ReviewServiceCallback {
    final ReviewEngine manager;
    final Logger2 logger;
    final PendingResultSource taskCompletionSource;

    ReviewCallback(ReviewEngine manager, Logger2 logger, PendingResultSource task) {
        super();
        this.manager = manager;
        this.logger = logger;
        this.taskCompletionSource = task;
    }

    @Override
    public void onGetLaunchReviewFlowInfo(Bundle bundle) {
        // The session may be null. In that case nothing is removed, but the call is still logged.
        ReviewSession session = this.manager.session;
        if (session != null) {
            session.removePending(this.taskCompletionSource);
        }

        Logger2 logger = this.logger;
        logger.log("onGetLaunchReviewFlowInfo");
    }
}
