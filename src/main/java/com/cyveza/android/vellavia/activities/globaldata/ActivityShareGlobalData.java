/*
 * Manages battery sharing between devices through the report server, identified by
 * SnapshotReporter.puuid. It fetches the devices this device monitors and parses the JSON into
 * TargetDevice objects, which SharedDeviceAdapter shows in a list. It can also show a share code
 * for this device, pair with another device by entering a six-character code, rename the
 * monitoring name stored under "MONITORING_NAME", and stop monitoring a device. Each server call
 * goes through FetchSharingStatsTask, and execute().get() waits for the response string before the
 * code goes on. targetDevices is replaced on every fetch. removeTargetDevice reads it by the row
 * position that the adapter passes back, and onResume refetches it each time the screen returns.
 */
package com.cyveza.android.vellavia.activities.globaldata;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ui.BaseActivity;
import app.lastactivity.ActivityHooks;
import app.lastactivity.ActivityUtils;
import lifecycle.LifecycleHelper;
import snapshot.report.ServerUrls;
import snapshot.report.SnapshotReporter;
import app.ui.carousel.FetchSharingStatsTask;

public class ActivityShareGlobalData extends BaseActivity implements View.OnClickListener, ActivityHooks {

    private static String LOG_TAG = "ActivityShareGlobalData";

    private TextView monitoringNameText;
    private TextView explainNewShareText;
    private TextView lastUpdatedText;
    private ListView deviceList;
    private ImageButton showShareIdButton;
    private ImageButton addSharedDeviceButton;
    TextView lastUpdateText;
    ImageView allDevicesGraph;
    ImageView sameModelGraph;
    FrameLayout progressBarHolder;
    private LifecycleHelper lifecycleHelper;
    /**
     * Set at the start of onCreate, before getMonitoringName or saveMonitoringName can be called.
     */
    private SharedPreferences prefs;
    /**
     * Holds TargetDevice objects in server order. It stays null until the first fetch gets as far
     * as parsing the array, which is why updateEmptyState checks for null.
     */
    private ArrayList targetDevices;

    public ActivityShareGlobalData() {
        super(LOG_TAG);
    }

    // Escapes a user-supplied value for use in a URL query string
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        // Encodes the value as UTF-8 form data, so a space becomes '+'. For example, "Pixel
        // 7-ab12" becomes "Pixel+7-ab12". A null input returns null, and string concatenation at
        // the call sites then writes the literal text "null".
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    private void setMonitoringNameLabel(String monitoringName) {
        // The share_name resource is a format string with HTML markup. The name is placed into it
        // and the result is rendered as styled text.
        monitoringNameText.setText(HtmlCompat.fromHtml(getString(R.string.share_name, monitoringName), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Waits for the server reply, then parses "target_devices" into a new list, gives the list
     * view a fresh adapter and stamps the update time. Any exception is caught, whether from the
     * network, bad JSON or a missing key. It is logged and shown as a toast, and the existing
     * adapter and time are kept. If parsing fails partway through, targetDevices keeps only the
     * entries added before the failure.
     */
    private void fetchTargetDevices() {
        SnapshotReporter reporter = new SnapshotReporter();
        reporter.buildDeviceInfo();
        try {
            URL infoURL = ServerUrls.url("http", "bs-report.example",
                    "/shared?device_puid=" + SnapshotReporter.puuid);
            String result = new FetchSharingStatsTask(infoURL).execute().get();
            JSONTokener jsonTokener = new JSONTokener(result);
            JSONObject jsonObj = new JSONObject(jsonTokener);
            // This local array shadows the field, which is why the field is written through an
            // explicit this-qualified reference.
            JSONArray targetDevices = jsonObj.getJSONArray("target_devices");
            // Created fresh on every call, so entries from earlier fetches never carry over.
            ActivityShareGlobalData.this.targetDevices = new ArrayList();
            for (int i = 0; i < targetDevices.length(); i++) {
                JSONObject targetDevice = targetDevices.getJSONObject(i);
                int targetDeviceId = targetDevice.getInt("target_device_id");
                String nameLabel = targetDevice.getString("label");
                int batteryLevel = targetDevice.getInt("level");
                int status = targetDevice.getInt("status");
                int plugged = targetDevice.getInt("plugged");
                int remainingTime = targetDevice.getInt("remaining_time");
                this.targetDevices.add(new TargetDevice(targetDeviceId, nameLabel, batteryLevel, status, plugged, remainingTime));
            }

            // The adapter gets an array snapshot in the same order as targetDevices. The row
            // position it later passes to removeTargetDevice therefore matches an index into that
            // list.
            SharedDeviceAdapter adapter = new SharedDeviceAdapter(this, this.targetDevices.toArray());
            deviceList.setAdapter(adapter);
            // Shows when this fetch finished on the device, not a time sent by the server.
            lastUpdatedText.setText(getString(R.string.last_updated, Formatter.formatTime(System.currentTimeMillis())));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Problem while filling target devices", e);
            Toast.makeText(this, "Problem while fetching devices", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a name from the device model and the last four characters of a random UUID. For
     * example, model "Pixel 7" and a UUID ending in "3f9a" give "Pixel 7-3f9a".
     */
    private String generateDefaultName() {
        String uuid = UUID.randomUUID().toString();
        String shortUuid = uuid.substring(uuid.length() - 4);
        return android.os.Build.MODEL + '-' + shortUuid;
    }

    private String getMonitoringName() {
        return prefs.getString("MONITORING_NAME", null);
    }

    private void updateEmptyState() {
        // Shows the explanation both before any successful fetch (null) and when the server
        // returns no devices.
        if (targetDevices == null || targetDevices.size() == 0) {
            explainNewShareText.setVisibility(View.VISIBLE);
        } else {
            explainNewShareText.setVisibility(View.GONE);
        }
    }

    private void saveMonitoringName(String name) {
        prefs.edit().putString("MONITORING_NAME", name).apply();
    }

    @Override
    public String getActivityName() {
        return getClass().getName();
    }

    public void applyCommonSetup() {
        ActivityUtils.saveLastActivity(this);
    }

    /**
     * Position is the row index from SharedDeviceAdapter. If the list changed after that row was
     * drawn, get() can throw, and that is caught below like a server failure. On success it
     * refetches so the list matches what the server now holds.
     */
    public void removeTargetDevice(final int position) {
        SnapshotReporter reporter = new SnapshotReporter();
        reporter.buildDeviceInfo();
        try {
            TargetDevice targetDevice = (TargetDevice) targetDevices.get(position);
            int targetDeviceId = targetDevice.deviceId;
            URL infoURL = ServerUrls.url("http", "bs-report.example",
                    "/remove_shared?device_puid=" + SnapshotReporter.puuid + "&target_device_id=" + targetDeviceId);
            // The response text is ignored; only whether the call completes without an exception
            // matters.
            new FetchSharingStatsTask(infoURL).execute().get();
            fetchTargetDevices();
            Toast.makeText(this, "Device " + targetDevice.label + "\nis no more monitored", Toast.LENGTH_LONG).show();
            Log.d(LOG_TAG, "Done removing monitored device " + targetDeviceId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Problem while removing monitored device", e);
            Toast.makeText(this, "Error:\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Opens ActivitySwitcher and finishes this activity, without calling super, so Back always
        // lands on the switcher.
        startActivity(new Intent(this, ActivitySwitcher.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == showShareIdButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            try {
                URL infoURL = ServerUrls.url("http", "bs-report.example",
                        "/start_share/" + SnapshotReporter.puuid + "?share_name=" + encodeQueryValue(getMonitoringName()));
                String keepAliveStatus = new FetchSharingStatsTask(infoURL).execute().get();
                LayoutInflater inflater = LayoutInflater.from(this);
                View codeLayout = inflater.inflate(R.layout.qr_code, null);
                TextView codeInfo = codeLayout.findViewById(R.id.codeText);
                codeInfo.setText(keepAliveStatus);
                builder.setView(codeLayout);
                builder.create().show();
            } catch (Exception e) {
                Toast.makeText(this, "Error:\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (view == addSharedDeviceButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View codeLayout = inflater.inflate(R.layout.enter_qr_code, null);
            EditText sharedCode = codeLayout.findViewById(R.id.sharedCode);
            builder.setView(codeLayout);
            builder.setTitle("Enter new shared device code");
            builder.setNegativeButton("Cancel", null);
            // Runs only when the OK button is pressed, and the TextWatcher below keeps that button
            // enabled only for input of exactly six characters.
            builder.setPositiveButton("OK", (dialogInterface, i) -> {
                String code = sharedCode.getText().toString();
                try {
                    URL infoURL = ServerUrls.url("http", "bs-report.example",
                            "/end_share?device_puid=" + SnapshotReporter.puuid + "&code=" + encodeQueryValue(code)
                                    + "&monitoring_name=" + encodeQueryValue(getMonitoringName()));
                    String res = new FetchSharingStatsTask(infoURL).execute().get();
                    String notFound = "NOT_FOUND";
                    // "NOT_FOUND" and "ALREADY_PAIRED" are the failure replies. Any other non-null
                    // reply counts as a successful pairing, and a null reply shows no toast.
                    if (notFound.equals(res)) {
                        Toast.makeText(this, "No device associated with code " + code, Toast.LENGTH_LONG).show();
                    } else if ("ALREADY_PAIRED".equals(res)) {
                        Toast.makeText(this, "Device already paired", Toast.LENGTH_LONG).show();
                    } else if (res != null) {
                        Toast.makeText(this, "New device paired", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Error:\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });
            AlertDialog dialog = builder.create();
            // Runs however the dialog closes (OK, Cancel or Back). The list and empty state are
            // refreshed even if nothing was paired.
            dialog.setOnDismissListener(dialog1 -> {
                fetchTargetDevices();
                updateEmptyState();
            });
            //Show soft keyboard
            sharedCode.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
            // The dialog must be shown before getButton, because AlertDialog only creates its
            // buttons when it is shown. Calling getButton earlier returns null.
            dialog.show();
            //Request focus of text view to show it
            sharedCode.requestFocus();
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Starts disabled and turns on only at exactly six characters. For example, "12345"
            // stays disabled, "123456" enables it, and a seventh character disables it again.
            okButton.setEnabled(false);
            sharedCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean validInput = s.length() == 6;
                    okButton.setEnabled(validInput);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_global);
        lifecycleHelper = ApplicationMain.getInstance().createAdBanner(this);
        prefs = ApplicationMain.getInstance().getPreferences();
        showShareIdButton = findViewById(R.id.show_share_id);
        showShareIdButton.setOnClickListener(this);
        addSharedDeviceButton = findViewById(R.id.add_shared_device);
        addSharedDeviceButton.setOnClickListener(this);
        lastUpdateText = findViewById(R.id.last_update_time_value);
        allDevicesGraph = findViewById(R.id.all_devices_graph);
        sameModelGraph = findViewById(R.id.same_model_graph);
        progressBarHolder = findViewById(R.id.progressBarHolder);
        deviceList = findViewById(R.id.device_view);
        explainNewShareText = findViewById(R.id.explainNewShare);
        monitoringNameText = findViewById(R.id.monitoring_name);
        lastUpdatedText = findViewById(R.id.last_updated);

        // On first launch no name is stored yet. A default is generated and saved at once, so
        // later server calls always have a name to send.
        String monitoringName = getMonitoringName();
        if (monitoringName == null) {
            // Generate initial default name
            monitoringName = generateDefaultName();
            saveMonitoringName(monitoringName);
        }
        setMonitoringNameLabel(monitoringName);

        View editName = findViewById(R.id.edit_name);
        editName.setOnClickListener(v -> {
            LayoutInflater inflater = LayoutInflater.from(this);
            View shareName = inflater.inflate(R.layout.enter_monitoring_name, null);
            EditText followerName = shareName.findViewById(R.id.followerName);
            followerName.setText(getMonitoringName());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(shareName);
            builder.setTitle("Edit share name");
            builder.setNegativeButton("Cancel", null);
            // Saves the text exactly as typed, including an empty string. The label is updated
            // first so the screen shows the new name straight away.
            builder.setPositiveButton("OK", (dialogInterface, i) -> {
                String newName = followerName.getText().toString();
                setMonitoringNameLabel(newName);
                saveMonitoringName(newName);
            });
            builder.create().show();
        });
        View refreshDeviceList = findViewById(R.id.refresh);
        refreshDeviceList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because fetchTargetDevices waits for the server, this toast stays up during the
                // fetch and is cancelled as soon as the fetch returns.
                Toast deferredToast = Toast.makeText(ActivityShareGlobalData.this,
                        "Refreshing monitored devices", Toast.LENGTH_SHORT);
                deferredToast.show();
                ActivityShareGlobalData.this.fetchTargetDevices();
                deferredToast.cancel();
                Toast.makeText(ActivityShareGlobalData.this,
                        "Done refreshing monitored devices", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lifecycleHelper != null) {
            lifecycleHelper.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (ApplicationMain.sdkVersion < 5 && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        if (lifecycleHelper != null) {
            lifecycleHelper.resume();
        }
        applyCommonSetup();
        // Refreshes the list every time the screen comes back. updateEmptyState runs after the
        // fetch so it sees the new list.
        fetchTargetDevices();
        updateEmptyState();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
