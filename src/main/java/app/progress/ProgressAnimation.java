/*
 * Animates a ProgressBar in two linear legs. It moves from startProgress to midProgress during the
 * first half of the interpolated time, then from midProgress to endProgress during the second
 * half. The bar's progress is set on every frame.
 */
package app.progress;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {
    private float startProgress;
    private float midProgress;
    private float endProgress;
    private ProgressBar progressBar;

    public ProgressAnimation(ProgressBar progressBar, float startProgress, float midProgress, float endProgress) {
        this.progressBar = progressBar;
        this.startProgress = startProgress;
        this.midProgress = midProgress;
        this.endProgress = endProgress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        float start, end, currInterpolatedTime;

        if (interpolatedTime < 0.5) {
            start = startProgress;
            end = midProgress;
            currInterpolatedTime = interpolatedTime;
        } else {
            start = midProgress;
            end = endProgress;
            currInterpolatedTime = interpolatedTime - 0.5f;
        }

        // Doubling stretches each half onto a full leg. With start 0, mid 40 and interpolatedTime
        // 0.25, the result is 0 + 40 * 0.25 * 2 = 20.
        float curProgress = start + ((end - start) * currInterpolatedTime) * 2;

        // The cast truncates toward zero, so 19.9 is shown as 19.
        progressBar.setProgress((int) curProgress);
    }
}
