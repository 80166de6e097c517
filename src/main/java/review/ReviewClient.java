package review;

import android.app.Activity;

import tasks.PendingResult;

/**
 * Requests review flows.
 */
public interface ReviewClient {
    /**
     * Requests review flow information.
     */
    PendingResult requestReviewInfo();

    /**
     * Launches the review flow for the given activity. A no-op {@code reviewInfo} completes at once
     * without showing anything.
     */
    PendingResult launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
