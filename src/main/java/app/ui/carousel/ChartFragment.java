/*
 * Base for carousel pages that show two gauge bitmaps in ImageViews and animate their pointers
 * while visible. onResume calls the subclass's loadStats, sets running and starts a main-thread
 * loop. Every 33 ms that loop redraws each non-null gauge's pointer and pushes its bitmap into the
 * matching image. onPause clears running, so the loop ends at its next tick. leftImage and
 * rightImage must be set before a gauge on that side becomes non-null, because drawFrame uses them
 * unchecked.
 */
package app.ui.carousel;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public abstract class ChartFragment extends Fragment {

    protected ImageView leftImage;
    protected ImageView rightImage;

    protected GaugeDrawer leftGauge;
    protected GaugeDrawer rightGauge;

    /**
     * Only touched on the main thread, where both the lifecycle callbacks and the posted Runnable
     * run.
     */
    protected boolean running = false;

    public ImageView getLeftImage() {
        return leftImage;
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    /**
     * Either gauge may be null; that side is then skipped by the animation.
     */
    public void setGauges(GaugeDrawer leftGauge, GaugeDrawer rightGauge) {
        this.leftGauge = leftGauge;
        this.rightGauge = rightGauge;
    }

    public abstract void loadStats();

    @Override
    public void onPause() {
        super.onPause();
        // This stops the animation from drawing
        running = false;
    }

    protected void startAnimation() {
        // Redraws the gauge pointers about every 33 ms while running
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            private void drawFrame() {
                if (running) {
                    if (leftGauge != null) {
                        leftGauge.drawPointer();
                        leftImage.setImageBitmap(leftGauge.getBitmap());
                    }

                    if (rightGauge != null) {
                        rightGauge.drawPointer();
                        rightImage.setImageBitmap(rightGauge.getBitmap());
                    }
                }
            }

            @Override
            public void run() {
                // This block of code will be executed after the delay
                drawFrame();
                // Re-checking after drawing lets onPause end the loop, since nothing is posted
                // once running is false.
                if (running) {
                    // If still running then post the method again
                    handler.postDelayed(this, 33);
                }
            }
        }, 33);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stats load before running is set and the loop starts.
        loadStats();

        running = true;
        startAnimation();
    }

}
