package app.ui.carousel;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class DepthPageTransformer implements ViewPager2.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // A large camera distance keeps the 90° rotation from being clipped.
        view.setCameraDistance(20000.0f); // Set a large depth offset
        if (position < -1.0f) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0f);
        } else if (position <= 0.0f) { // [-1,0]
            // Alpha fades as 1-p², so half a page away gives 0.75.
            view.setAlpha(1f - position * position);
            // Left pages pivot on the right edge and right pages on the left, giving a cube turn.
            view.setPivotX(view.getWidth());
            view.setRotationY(-90 * Math.abs(position));
        } else if (position <= 1.0f) { // (0,1]
            view.setAlpha(1f - position * position);
            view.setPivotX(0);
            view.setRotationY(90 * Math.abs(position));
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0f);

        }
    }
}
