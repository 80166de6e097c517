/*
 * Shared base for the app's screens: it builds the options menu, handles its items and drives the
 * in-app purchase that removes ads. Menu ids are routed in onOptionsItemSelected to settings
 * screens, the about dialog, data export, snapshot deletion, the purchase flow, or a reset of
 * usage statistics by age. Each time the menu is about to show, onPrepareOptionsMenu fills the
 * reset sub-menu titles with snapshot counts on a background thread. The snapshot store and writer
 * are fetched lazily from the application, monitoring is attached in onResume and detached in
 * onPause, and one BillingHolder per activity is created on the first purchase or restore.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivityGetAlerts;
import com.cyveza.android.vellavia.activities.ActivityGetXtra;
import com.cyveza.android.vellavia.activities.preferences.Preferences;
import com.cyveza.android.vellavia.activities.preferences.PreferencesXtra;
import com.cyveza.android.vellavia.services.SnapshotHistoryExporterService;

import app.battery.history.BatterySnapshot;
import lifecycle.LifecycleHelper;
import app.core.BackgroundUpdateManager;
import app.core.BaseFragment;
import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.snapshot.SnapshotStore;
import app.snapshot.SnapshotWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base Android Activity for the app.
 */
public abstract class BaseActivity extends BaseFragment implements HasActiveState {
    /**
     * Application singleton, captured when this activity object is constructed.
     */
    public ApplicationMain app = ApplicationMain.getInstance();
    /**
     * Cached by getSnapshotRepository and getSnapshotManager on first use; subclasses reading
     * these fields directly may see null until a getter has run.
     */
    protected SnapshotStore snapshotRepository;
    protected SnapshotWriter snapshotManager;
    /**
     * Reset-statistics sub-menu, created in addMenuItems; the count helpers look items up in it,
     * so onCreateOptionsMenu must have run first.
     */
    SubMenu snapshotMenu;
    /**
     * Rebuilt on every onPrepareOptionsMenu and shut down after the count jobs are queued.
     */
    private ExecutorService menuExecutor;
    /**
     * Created on the first purchase or restore and reused after that, so all billing calls go
     * through one BillingClient.
     */
    private BillingHolder billingHolder;
    /**
     * Tag passed to ErrorReporter when the version lookup fails.
     */
    private final String logTag;

    protected BaseActivity(String logTag) {
        this.logTag = logTag;
    }

    /**
     * The "older than now" item covers every snapshot, so both numbers equal the total: with 42
     * snapshots the title ends in "(42/42)".
     */
    private void setMenuTitleWithCount(int index, int resId, int val) {
        snapshotMenu.findItem(index).setTitle(getString(resId) + "  (" + val + "/" + val +
                ")");
    }

    /**
     * The store query runs on menuExecutor, and only the title change is posted to the UI thread.
     * The older count is the total minus the id returned for the period: with 100 snapshots and
     * getSnapshotIdAtTime returning 70, the title ends in "(30/100)".
     */
    private void updateMenuCountAsync(final int index, final int resId, final int period, final int snapshotCount) {
        menuExecutor.execute(new Runnable() {
            public void run() {
                SnapshotStore snapshotStore = getSnapshotRepository();
                int oldSnapshots = snapshotCount - snapshotStore.getSnapshotIdAtTime(period);
                final MenuItem item = snapshotMenu.findItem(index);
                final String title = getString(resId) + "  (" + oldSnapshots + "/" + snapshotCount + ")";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setTitle(title);
                    }
                });
            }
        });
    }

    /**
     * Ids 5 to 10 are the age thresholds in increasing order, and id 4 ("older than now") sorts
     * last with order 8. Titles start empty and are filled by onPrepareOptionsMenu.
     */
    private static void addSnapshotAgeItems(SubMenu snapshotMenu) {
        snapshotMenu.add(Menu.FIRST, 5, 2, "");
        snapshotMenu.add(Menu.FIRST, 6, 3, "");
        snapshotMenu.add(Menu.FIRST, 7, 4, "");
        snapshotMenu.add(Menu.FIRST, 8, 5, "");
        snapshotMenu.add(Menu.FIRST, 9, 6, "");
        snapshotMenu.add(Menu.FIRST, 10, 7, "");
        snapshotMenu.add(Menu.FIRST, 4, 8, "");
    }

    /**
     * The ids set here are the cases in onOptionsItemSelected, and the third argument sets the
     * display order.
     */
    private void addMenuItems(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.addSubMenu(Menu.FIRST, 1, 1, getString(R.string.menu_settings));

        menu.addSubMenu(Menu.FIRST, 12, 2, getString(R.string.menu_settings_alerts));
        menu.addSubMenu(Menu.FIRST, 11, 3, getString(R.string.menu_settings_xtra));
        menu.add(Menu.FIRST, 3, 4, getString(R.string.menu_export_data));
        // The sub-menu header uses Menu.NONE as its id, which onOptionsItemSelected ignores; its
        // child items carry the reset ids.
        snapshotMenu = menu.addSubMenu(Menu.FIRST, Menu.NONE, 5, getString(R.string.menu_reset_usage_statistics));
        menu.add(Menu.FIRST, 13, 6, getString(R.string.menu_fix_data));

        SpannableString ads = new SpannableString(getString(R.string.menu_remove_ads));
        // Applies a fixed ARGB color span over the whole remove-ads title.
        ads.setSpan(new ForegroundColorSpan(0xffff00ff), 0, ads.length(), 0);
        MenuItem item = menu.add(Menu.FIRST, 14, 7, ads);
        item.setTitle(ads);
        menu.add(Menu.FIRST, 2, 8, getString(R.string.menu_about));
        // Must come after snapshotMenu is assigned above.
        addSnapshotAgeItems(snapshotMenu);
    }

    /**
     * Returns the given battery status as text.
     *
     * @param context the context to use
     * @param status the status
     * @return the status text translated for the user language
     */
    public static String getBatteryStatusText(Context context, int status) {
        // Codes 1 to 5 follow the values of BatteryManager's BATTERY_STATUS constants. Any other
        // value returns null, so callers must handle null.
        switch (status) {
            case 1:
                return context.getString(R.string.BATTERY_STATUS_UNKNOWN);
            case 2:
                return context.getString(R.string.BATTERY_STATUS_CHARGING);
            case 3:
                return context.getString(R.string.BATTERY_STATUS_DISCHARGING);
            case 4:
                return context.getString(R.string.BATTERY_STATUS_NOT_CHARGING);
            case 5:
                return context.getString(R.string.BATTERY_STATUS_FULL);
            default:
                return null;
        }
    }

    /**
     * Static accessor through which the anonymous billing callbacks reach this activity's holder.
     */
    static BillingHolder getBillingHolder(BaseActivity obj) {
        return obj.billingHolder;
    }

    /**
     * The store and the writer are both taken from the application's snapshot store, on first
     * use.
     */
    public SnapshotStore getSnapshotRepository() {
        if (snapshotRepository == null)
            snapshotRepository = ApplicationMain.getBatteryStatus();
        return snapshotRepository;
    }

    public SnapshotWriter getSnapshotManager() {
        if (snapshotManager == null)
            snapshotManager = ApplicationMain.getChargeStatus();
        return snapshotManager;
    }

    /**
     * Connects the billing client and, once setup succeeds, queries in-app purchases to set the
     * application's no-ads flag.
     */
    protected void restorePurchases() {
        if (billingHolder == null)
            billingHolder = new BillingHolder();
        BillingHolder.getBillingClient(billingHolder).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build();
                    BillingHolder.getBillingClient(BaseActivity.getBillingHolder(BaseActivity.this)).queryPurchasesAsync(inAppParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            // An empty list clears the flag; purchases of other products leave it
                            // unchanged.
                            if (purchases.size() == 0)
                                ApplicationMain.getInstance().setNoAdsPurchased(false);
                            else {
                                for (Purchase purchase : purchases) {
                                    // Only the first product of each purchase is compared. If
                                    // several purchases match, the last one seen decides the flag,
                                    // set to whether it is in PURCHASED state.
                                    if (purchase.getProducts().get(0).equals("com.mideren.battery_snap.remove_ads")) {
                                        int state = purchase.getPurchaseState();
                                        ApplicationMain.getInstance().setNoAdsPurchased(state == Purchase.PurchaseState.PURCHASED);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    public void stopMonitoring() {
        BackgroundUpdateManager.getInstance().detach();
    }

    public void startMonitoring() {
        BackgroundUpdateManager.getInstance().attach(this);
    }

    /**
     * Needs a layout with R.id.btn_share, so call it after the content view is set. When
     * isAlertsInstalled is false, a tap opens ActivityGetAlerts instead of sending the level
     * notification.
     */
    protected void setupShareButton() {
        ((ImageButton) findViewById(R.id.btn_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationMain.getInstance().isAlertsInstalled())
                    ApplicationMain.getInstance().sendManualLevelNotification(BaseActivity.this);
                else {
                    Intent showAlertsInstallation = new Intent(BaseActivity.this, ActivityGetAlerts.class);
                    startActivity(showAlertsInstallation);
                }
            }
        });
    }

    /**
     * From API 30 the content view is padded by the system bar insets, so its content stays clear
     * of the status and navigation bars. Older versions are left unchanged.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                // Returning the insets unconsumed lets child views still receive them.
                return insets;
            });
        }
    }

    /**
     * Always returns true so the menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        addMenuItems(menu);
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true only for the reset items (ids 4 to 10), which set timespan. Every other branch,
     * including those that open screens or dialogs, ends by returning false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int timespan = -1;
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 1:
                intent = new Intent(this, Preferences.class);
                // A negative request code makes startActivityForResult act like startActivity,
                // with no result delivered.
                startActivityForResult(intent, -1);
                break;
            case 2:
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.about);
                String applicationVersion;
                try {
                    applicationVersion = getPackageManager().getPackageInfo(
                            getPackageName(), 0
                    ).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup is reported and only blanks the version shown in the dialog
                    // title.
                    ErrorReporter.reportException(logTag, ErrorCode.E0040 + "Could not get application version", e);
                    applicationVersion = "";
                }
                dialog.setTitle(String.format(getString(R.string.menu_about_dialog_title),
                        applicationVersion));
                TextView tv = dialog.findViewById(R.id.AboutView);
                // ListTagHandler supplies the bullet and number markers for the li tags in the
                // about text.
                tv.setText(Html.fromHtml(getString(R.string.about), null, new ListTagHandler()));
                dialog.show();
                break;
            case 3:
                // The export service runs on its own, and completion is announced later.
                Toast.makeText(this, R.string.menu_export_launched, Toast.LENGTH_LONG).show();
                startService(new Intent(this, SnapshotHistoryExporterService.class));
                Toast.makeText(this, R.string.notification_after_completion, Toast.LENGTH_LONG).show();
                break;
            // Each reset item maps to an age in seconds: 86400 is one day, 604800 seven days,
            // 2592000 thirty days, 15552000 180 days, 31104000 360 days and 62208000 720 days;
            // item 4 uses 0.
            case 4:
                timespan = 0;
                break;
            case 5:
                timespan = 86400;
                break;
            case 6:
                timespan = 604800;
                break;
            case 7:
                timespan = 2592000;
                break;
            case 8:
                timespan = 15552000;
                break;
            case 9:
                timespan = 31104000;
                break;
            case 10:
                timespan = 62208000;
                break;
            case 11:
                // When isXtraInstalled is false, ActivityGetXtra opens instead of PreferencesXtra.
                if (ApplicationMain.getInstance().isXtraInstalled())
                    intent = new Intent(this, PreferencesXtra.class);
                else
                    intent = new Intent(this, ActivityGetXtra.class);
                startActivityForResult(intent, -1);
                break;
            case 12:
                if (ApplicationMain.getInstance().isAlertsInstalled()) {
                    // The alerts settings are opened through an implicit action rather than a
                    // class.
                    intent = new Intent("com.mideren.batterysnap.alerts.VIEW_SETTINGS");
                    try {
                        startActivityForResult(intent, -1);
                    } catch (ActivityNotFoundException e) {
                        // Ignored
                    }
                } else {
                    intent = new Intent(this, ActivityGetAlerts.class);
                    startActivityForResult(intent, -1);
                }
                break;
            case 13:
                SnapshotStore snapshotStore = getSnapshotRepository();
                // The id list is built before the dialog opens; OK passes every id in it to
                // deleteSnapshot, and Cancel does nothing.
                final ArrayList<Integer> snapshots = snapshotStore.getSnapshotsSince(373248000L);
                snapshots.addAll(snapshotStore.getAllSessions());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = getLayoutInflater().inflate(R.layout.delete_snapshots, null);
                builder.setView(view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SnapshotWriter snapshotWriter = getSnapshotManager();
                        for (Integer snapshotId : snapshots) {
                            snapshotWriter.deleteSnapshot(snapshotId);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }

                });
                AlertDialog alert = builder.create();
                TextView tvo = view.findViewById(R.id.older_snapshot);
                TextView tvy = view.findViewById(R.id.younger_snapshot);
                // With ids present, the dialog shows the dates of the snapshots for the first and
                // last ids, and the title is built from the count (12 ids give a title formatted
                // with 12). With none, both date lines are removed and the no-snapshot title is
                // used.
                if (!snapshots.isEmpty()) {
                    BatterySnapshot snapshot = snapshotStore.getSnapshotById(snapshots.get(0));
                    tvo.setText(getString(R.string.older_snapshot,
                            snapshot.getDate().toString()));
                    snapshot = snapshotStore.getSnapshotById(snapshots.get(snapshots.size() - 1));
                    tvy.setText(getString(R.string.younger_snapshot,
                            snapshot.getDate().toString()));
                    alert.setTitle(getString(R.string.menu_delete_old_snapshots_title, snapshots.size()));
                } else {
                    ViewGroup group = view.findViewById(R.id.dialog_fix_snapshot);
                    group.removeView(tvo);
                    group.removeView(tvy);
                    alert.setTitle(getString(R.string.menu_delete_old_snapshots_no_snapshot_title));
                }
                alert.show();
                break;
            case 14:
                // The holder is created on first use; later taps reuse the same client.
                if (billingHolder == null)
                    billingHolder = new BillingHolder();
                BillingHolder.getBillingClient(billingHolder).startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("com.mideren.battery_snap" + ".remove_ads")
                                            .setProductType("inapp")
                                            .build()
                            );
                            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();
                            BillingHolder.getBillingClient(BaseActivity.getBillingHolder(BaseActivity.this)).queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                                    // ITEM_ALREADY_OWNED sets the no-ads flag directly. On OK with
                                    // a product returned, the purchase flow opens for the first
                                    // product, and its outcome arrives in the holder's
                                    // PurchasesUpdatedListener.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                        ApplicationMain.getInstance().setNoAdsPurchased(true);
                                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (!productDetails.isEmpty()) {
                                            ProductDetails productDetail = productDetails.get(0);
                                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetail)
                                                            .build()
                                            );

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(productDetailsParamsList)
                                                    .build();
                                            BillingHolder.getBillingClient(BaseActivity.getBillingHolder(BaseActivity.this))
                                                    .launchBillingFlow(BaseActivity.this, billingFlowParams);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
                break;
            case Menu.NONE:
                // The reset sub-menu header only opens its sub-menu.
                break;
            default:
                // Any other item id (Home, for example) is left to the system.
                break;
        }
        // For a reset item, a session is recorded from the newest snapshot's timestamp with the
        // chosen age. If the store is then empty, that snapshot is saved again. With no snapshot
        // at all, nothing is written, but the toast still shows.
        if (timespan != -1) {
            SnapshotWriter snapshotWriter = getSnapshotManager();
            BatterySnapshot snapshot = getSnapshotRepository().getNewestSnapshot();
            if (snapshot != null)
                snapshotWriter.addSnapshotSession(snapshot.getTimestamp(), timespan);
            SnapshotStore snapshotStore = ApplicationMain.getBatteryStatus();
            if (snapshotStore.getSnapshotCount() == 0 && snapshot != null)
                snapshotWriter.saveSnapshot(snapshot);
            Toast.makeText(this, R.string.menu_reset_usage_statistics_done, Toast.LENGTH_LONG).show();
            return true;
        } else {
            return false;
        }
    }

    protected void onPause() {
        super.onPause();
        // Detaching here mirrors the attach in onResume.
        stopMonitoring();
    }

    /**
     * Runs each time the menu is about to show. A new single-thread executor is made on each call
     * and shut down after the jobs are queued, so the six counts run one after another and the
     * thread ends when they finish. Their titles fill in after the menu appears.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int snapshotCount = getSnapshotRepository().getSnapshotCount();
        menuExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "bs_menu_loader");
            }
        });
        updateMenuCountAsync(5, R.string.menu_select_older_that_a_day, 86400, snapshotCount);
        updateMenuCountAsync(6, R.string.menu_select_older_that_a_week, 604800, snapshotCount);
        updateMenuCountAsync(7, R.string.menu_select_older_that_a_month, 2592000, snapshotCount);
        updateMenuCountAsync(8, R.string.menu_select_older_that_six_months, 15552000,
                snapshotCount);
        updateMenuCountAsync(9, R.string.menu_select_older_that_a_year, 31104000, snapshotCount);
        updateMenuCountAsync(10, R.string.menu_select_older_that_two_years, 62208000, snapshotCount);
        // The "older than now" item is filled at once, since it needs no store query beyond the
        // count.
        setMenuTitleWithCount(4, R.string.menu_select_older_that_now, snapshotCount);
        menuExecutor.shutdown();

        MenuItem purchase = menu.findItem(14);
        boolean removeAdsEnabled = false;
        ApplicationMain sApp = ApplicationMain.getInstance();
        // The remove-ads item shows only when no-ads is not purchased, the Xtra package is not
        // installed, this is not a premium build and ads are enabled; otherwise it is hidden and
        // disabled.
        if (!sApp.isNoAdsPurchased() && !sApp.isXtraInstalled() && !ApplicationMain.isPremiumBuild() && LifecycleHelper.adsEnabled) {
            removeAdsEnabled = true;
        }
        purchase.setEnabled(removeAdsEnabled);
        purchase.setVisible(removeAdsEnabled);

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        super.onResume();
        startMonitoring();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Owns the activity's BillingClient, built with pending one-time purchases enabled. Its
     * listener acknowledges each purchase that is not yet acknowledged, and a successful
     * acknowledgement sets the no-ads flag.
     */
    private class BillingHolder {
        private final BillingClient billingClient;
        /**
         * Field initialisers run before the constructor body, so the listener exists when
         * setListener is called.
         */
        private PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Purchases that are already acknowledged are skipped, so a repeated
                        // update does not acknowledge them twice.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            BillingHolder.getBillingClient(BillingHolder.this).acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        ApplicationMain.getInstance().setNoAdsPurchased(true);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    billingResult.getResponseCode();
                }
            }
        };

        static BillingClient getBillingClient(BillingHolder obj) {
            return obj.billingClient;
        }

        private BillingHolder() {
            billingClient = BillingClient.newBuilder(BaseActivity.this)
                    .setListener(listener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
        }
    }
}
