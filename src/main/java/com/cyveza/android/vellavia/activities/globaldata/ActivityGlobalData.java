/*
 * Shows the global-data screen: a three-tab chart pager, a toggle that allows or blocks history
 * export, and two buttons that build report links from SnapshotReporter's ids. The toggle state is
 * stored in the app preferences under "ALLOW_HISTORY_EXPORT" and is also passed to
 * SnapshotReporter. onCreate reads that value and uses it to set which controls are shown. onClick
 * handles every button by comparing the clicked view with the stored fields. The ad banner's
 * LifecycleHelper follows this activity's pause, resume and destroy, and Back always leads to
 * ActivitySwitcher.
 */
package com.cyveza.android.vellavia.activities.globaldata;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;

import app.ui.BaseActivity;
import app.lastactivity.ActivityHooks;
import app.lastactivity.ActivityUtils;
import lifecycle.LifecycleHelper;
import snapshot.report.ServerUrls;
import snapshot.report.SnapshotReporter;
import app.ui.carousel.ChartPagerAdapter;
import app.ui.carousel.DepthPageTransformer;

public class ActivityGlobalData extends BaseActivity implements View.OnClickListener, ActivityHooks {

    /**
     * Passed to the BaseActivity constructor, so it is set in the static block, which runs before
     * any instance exists.
     */
    private static final String LOG_TAG;

    private Button historyDownloadButton;
    private View devicePageButton;
    private Button dataUploadInfoButton;
    private TextView explainNoGlobalText;
    private ToggleButton dataUploadToggle;
    ImageView allDevicesGraph;
    ImageView sameModelGraph;
    TextView lastUpdateText;
    FrameLayout progressBarHolder;
    /**
     * Returned by createAdBanner in onCreate; every lifecycle callback checks it for null before
     * use.
     */
    private LifecycleHelper lifecycleHelper;

    static {
        LOG_TAG = "ActivityGlobalData";
    }

    public ActivityGlobalData() {
        super(LOG_TAG);
    }

    /**
     * Must run after setContentView, because it looks up the pager and tab views in the inflated
     * layout.
     */
    private void initTabs() {
        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new ChartPagerAdapter(this));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Fixed mode gives each of the three tabs an equal share of the width, and the tabs do not
        // scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Attach the ViewPager2 to the TabLayout
        viewPager.setPageTransformer(new DepthPageTransformer());
        // attach() needs an adapter already set on the ViewPager2, which is why setAdapter comes
        // first. The callback uses the tab position as an index into three titles: 0 gives
        // autonomy, 1 gives loading and 2 gives awake_ratio. If ChartPagerAdapter reported more
        // than three pages, position 3 would throw ArrayIndexOutOfBoundsException.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            String[] tabTitles = {
                    getString(R.string.autonomy),
                    getString(R.string.loading),
                    getString(R.string.awake_ratio)
            };
            tab.setText(tabTitles[position]);
        }).attach();
    }

    /**
     * Used when export is off: hides the link and info buttons and shows the text that explains
     * why. The toggle itself stays visible so the user can turn export back on.
     */
    private void hideGlobalControls() {
        historyDownloadButton.setVisibility(View.GONE);
        devicePageButton.setVisibility(View.GONE);
        dataUploadInfoButton.setVisibility(View.GONE);
        explainNoGlobalText.setVisibility(View.VISIBLE);
    }

    /**
     * Does the exact opposite of hideGlobalControls. The two must always change the same four
     * views so that they stay in step.
     */
    private void showGlobalControls() {
        historyDownloadButton.setVisibility(View.VISIBLE);
        devicePageButton.setVisibility(View.VISIBLE);
        dataUploadInfoButton.setVisibility(View.VISIBLE);
        explainNoGlobalText.setVisibility(View.GONE);
    }

    @Override
    public String getActivityName() {
        // Returns the fully qualified class name, not the short LOG_TAG.
        return getClass().getName();
    }

    public void applyCommonSetup() {
        // Records this screen as the last activity. onResume calls it, so the record is refreshed
        // every time the screen comes back to the foreground.
        ActivityUtils.saveLastActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, ActivitySwitcher.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        // The checks compare object identity with the fields set in onCreate, so a click only
        // matches if it comes from one of those exact views.
        if (view == dataUploadInfoButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.explain_no_global)
                    .setTitle(R.string.history_data_upload)
                    .setPositiveButton("OK", null);
            builder.create().show();
        } else if (view == historyDownloadButton) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The path is built from SnapshotReporter.puuid. For example, a puuid of "abc" gives
            // "/snapshot_history/abc". The same string is copied to the clipboard and shown in the
            // dialog.
            String url = ServerUrls.link("http://bs-report.example", "/snapshot_history/" + SnapshotReporter.puuid);
            clipboardManager.setText(url);
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.downloadUrlTitle))
                    .setMessage(getString(R.string.downloadUrl) + '\n' + url).setPositiveButton("Ok", null).show();
        } else if (view == devicePageButton) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // This link uses SnapshotReporter.uuid, not puuid, and passes it as the "device" query
            // parameter.
            String url = ServerUrls.link("http://bs-report.example", "/device_history?device=" + SnapshotReporter.uuid);
            ClipData clipboard = ClipData.newPlainText("URL", url);
            clipboardManager.setPrimaryClip(clipboard);
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.privateUrlTitle))
                    .setMessage(getString(R.string.viewUrl) + '\n' + url)
                    .setPositiveButton(R.string.viewWebPage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the same URL that was copied, in whichever app handles
                            // ACTION_VIEW for it. The lambda can capture url because it is
                            // effectively final.
                            Intent openURL = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(openURL);
                        }
                    }).setNegativeButton("Ok", null).show();
        } else if (view == dataUploadToggle) {
            // A ToggleButton changes its checked state before it calls its click listener, so
            // isChecked() already holds the new value the user chose.
            boolean changePref = dataUploadToggle.isChecked();
            SnapshotReporter.setHistoryExportAllowed(changePref);
            // Uses the same key and preferences that onCreate reads, so the choice survives
            // restarts. apply() writes it asynchronously.
            ApplicationMain.getInstance().getPreferences().edit().putBoolean("ALLOW_HISTORY_EXPORT", changePref).apply();
            if (changePref) {
                showGlobalControls();
            } else {
                hideGlobalControls();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.details_global);
        lifecycleHelper = ApplicationMain.getInstance().createAdBanner(this);
        // Runs before any button is wired, so device info is built before a click can read
        // SnapshotReporter's ids.
        new SnapshotReporter().buildDeviceInfo();

        SharedPreferences preferences = ApplicationMain.getInstance().getPreferences();
        // Defaults to true, so on first launch export is on and the controls are shown.
        boolean globalEnabled = preferences.getBoolean("ALLOW_HISTORY_EXPORT", true);
        dataUploadToggle = findViewById(R.id.toggle_data_upload);
        dataUploadToggle.setOnClickListener(this);
        dataUploadToggle.setChecked(globalEnabled);
        dataUploadInfoButton = findViewById(R.id.data_upload_info);
        dataUploadInfoButton.setOnClickListener(this);
        devicePageButton = findViewById(R.id.buttonGetDeviceWebPage);
        devicePageButton.setClickable(globalEnabled);
        historyDownloadButton = findViewById(R.id.buttonGetHistoryDownloadUrl);
        historyDownloadButton.setClickable(globalEnabled);
        historyDownloadButton.setOnClickListener(this);
        devicePageButton.setOnClickListener(this);
        explainNoGlobalText = findViewById(R.id.explain_no_global);
        lastUpdateText = findViewById(R.id.last_update_time_value);
        allDevicesGraph = findViewById(R.id.all_devices_graph);
        sameModelGraph = findViewById(R.id.same_model_graph);
        // Must come after all four controls have been looked up, because show/hideGlobalControls
        // touch each of them.
        if (globalEnabled) {
            showGlobalControls();
        } else {
            hideGlobalControls();
        }
        progressBarHolder = findViewById(R.id.progressBarHolder);
        initTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lifecycleHelper != null) {
            lifecycleHelper.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Only on SDK versions below 5 does it route the Back key to onBackPressed by hand. On
        // newer versions the default key handling is left to reach onBackPressed.
        if (ApplicationMain.sdkVersion < 5 && i == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleHelper != null) {
            lifecycleHelper.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the banner before recording the last activity. This mirrors the pause call in
        // onPause.
        if (lifecycleHelper != null) {
            lifecycleHelper.resume();
        }
        applyCommonSetup();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean isActive() {
        // Always reports false. Nothing in this class changes that.
        return false;
    }
}
