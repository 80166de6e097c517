/*
 * Hosts a ViewPager2 of load statistics pages with a fixed TabLayout above it. onCreateView
 * inflates the layout, then wires the pager, its DepthPageTransformer and the tab titles together.
 */
package ui.loadstats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cyveza.android.vellavia.R;

import app.ui.carousel.DepthPageTransformer;

public class LoadStatsFragment extends Fragment {

    public LoadStatsFragment() {
    }

    private void setupPager(View v) {
        ViewPager2 pager = v.findViewById(R.id.load_pager);

        pager.setAdapter(new LoadStatsPagerAdapter(this));

        TabLayout tl = v.findViewById(R.id.tab_load_layout);
        tl.setTabMode(TabLayout.MODE_FIXED);

        // Set the page transformer for the ViewPager.
        pager.setPageTransformer(new DepthPageTransformer());

        // Once attached, the mediator asks for a title for each page position and keeps tab
        // selection and pager position in step.
        new TabLayoutMediator(tl, pager, (tab, position) -> {
            // Position 0 is charger, 1 USB and 2 wireless; a page count above three would index
            // past this array and throw.
            String[] tabTitle = new String[]{
                    getString(R.string.charger_load),
                    getString(R.string.usb_load),
                    getString(R.string.wireless_load)
            };
            tab.setText(tabTitle[position]);
        }).attach();

    }

    /**
     * The preferred way for other classes to create this fragment.
     */
    public static Fragment newInstance() {
        return new LoadStatsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_load_stats, container, false);
        setupPager(view);
        return view;
    }

}
