/*
 * Supplies three carousel pages to a ViewPager2: position 0 is a PrivaBexFragment, 1 a
 * LoadStatsFragment and 2 an AwakeRatioFragment, each created fresh through newInstance.
 */
package app.ui.carousel;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.privabex.PrivaBexFragment;
import awake.ratio.AwakeRatioFragment;

import ui.loadstats.LoadStatsFragment;

public class ChartPagerAdapter extends FragmentStateAdapter {

    public ChartPagerAdapter(androidx.fragment.app.FragmentActivity fa) {
        super(fa);
    }

    @Override
    public int getItemCount() {
        // Must match the number of cases in createFragment().
        return 3;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return PrivaBexFragment.newInstance();
            case 1:
                return LoadStatsFragment.newInstance();
            case 2:
                return AwakeRatioFragment.newInstance();
            // Add more cases for additional fragments
            default:
                // ViewPager2 asks only for positions below getItemCount, so this branch is not
                // reached while that count stays 3.
                return null;
        }
    }
}
