/*
 * Supplies the inner pager with one per-source fragment for each tab, mapping tab position to a
 * source id through a fixed table.
 */
package ui.loadstats;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The inner pager of the loading page: one SingleLoadStatsFragment per power source, in the order
 * of LoadStatsFragment's tab titles (charger, usb, wireless).
 */
public class LoadStatsPagerAdapter extends FragmentStateAdapter {

    /**
     * LoadStatsTask's source ids by tab position: 2 ac (charger), 1 usb, 3 wireless.
     */
    private static final int[] SOURCE_IDS = new int[]{2, 1, 3};

    public LoadStatsPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        return SOURCE_IDS.length;
    }

    @Override
    public Fragment createFragment(int position) {
        // The position ranges from 0 to 2 because getItemCount bounds it; position 0 asks for
        // source id 2.
        return SingleLoadStatsFragment.newInstance(SOURCE_IDS[position]);
    }
}
