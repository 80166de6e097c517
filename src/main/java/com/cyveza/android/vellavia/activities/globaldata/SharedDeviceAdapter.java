/*
 * Builds one row for each monitored device: its label, its battery level, a status line coloured
 * by how the device is powered, and an optional time estimate. Each row's remove button asks for
 * confirmation and then calls back into the owning activity with the row position. The adapter
 * keeps its own array of TargetDevice objects and reads each row by position. It relies on the
 * context being the sharing activity.
 */
package com.cyveza.android.vellavia.activities.globaldata;

import android.app.AlertDialog;
import android.content.Context;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.util.Log;

import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;

import app.graph.BaseGraph;

public class SharedDeviceAdapter extends ArrayAdapter {

    private final ActivityShareGlobalData activity;
    private static final String logTag = "a";
    private final Object[] devices;

    public SharedDeviceAdapter(Context context, Object[] targetDevices) {
        // The resource id is -1 because getView inflates its own row layout, so ArrayAdapter never
        // uses the resource id.
        super(context, -1, targetDevices);
        // The cast throws ClassCastException for any other context. Only ActivityShareGlobalData
        // provides removeTargetDevice.
        this.activity = (ActivityShareGlobalData) context;
        devices = targetDevices;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so no visibility or
        // text carries over between rows.
        View rowView = inflater.inflate(R.layout.remote_state, parent, false);
        TextView nameLabel = rowView.findViewById(R.id.deviceLabel);
        TextView levelText = rowView.findViewById(R.id.deviceLevel);
        TextView stateText = rowView.findViewById(R.id.deviceState);
        TextView loadReloadEstimation = rowView.findViewById(R.id.endEstimation);
        ImageButton removeFromMonitored = rowView.findViewById(R.id.removeMonitored);
        removeFromMonitored.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Remove this monitored device?");
            builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialogInterface, int i) {
                    Log.d(logTag, "Removing device from monitoring");
                    // Uses the position captured when this row was built. It indexes the
                    // activity's targetDevices list, which has the same order as this adapter's
                    // array.
                    activity.removeTargetDevice(position);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        });
        TargetDevice targetDevice = (TargetDevice) devices[position];
        // The default text is "full". It is kept when a plugged-in device counts as full, because
        // only the not-full branches replace it.
        int stateTextCode = R.string.BATTERY_STATUS_FULL;
        nameLabel.setText(targetDevice.label);
        levelText.setText(activity.getString(R.string.current_level, targetDevice.batteryLevel));
        int stateColor;
        switch (targetDevice.plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                // A device counts as full if the status is FULL or the level is at least 100. For
                // example, AC power with level 100 and status charging gives green, the "full"
                // text and a hidden estimate.
                if (targetDevice.status == BatteryManager.BATTERY_STATUS_FULL || targetDevice.batteryLevel >= 100) {
                    stateColor = BaseGraph.COLOR_GREEN;
                    loadReloadEstimation.setVisibility(View.GONE);
                } else {
                    stateColor = BaseGraph.COLOR_RED;
                    stateTextCode = R.string.BATTERY_PLUGGED_AC;
                }
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                if (targetDevice.status == BatteryManager.BATTERY_STATUS_FULL || targetDevice.batteryLevel >= 100) {
                    stateColor = BaseGraph.COLOR_GREEN;
                    loadReloadEstimation.setVisibility(View.GONE);
                } else {
                    stateColor = BaseGraph.COLOR_YELLOW;
                    stateTextCode = R.string.BATTERY_PLUGGED_USB;
                }
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                if (targetDevice.status == BatteryManager.BATTERY_STATUS_FULL || targetDevice.batteryLevel >= 100) {
                    stateColor = BaseGraph.COLOR_GREEN;
                    loadReloadEstimation.setVisibility(View.GONE);
                } else {
                    stateColor = BaseGraph.COLOR_PINK;
                    stateTextCode = R.string.BATTERY_PLUGGED_WIRELESS;
                }
                break;

            case BatteryManager.BATTERY_PLUGGED_DOCK:
                if (targetDevice.status == BatteryManager.BATTERY_STATUS_FULL || targetDevice.batteryLevel >= 100) {
                    stateColor = BaseGraph.COLOR_GREEN;
                    loadReloadEstimation.setVisibility(View.GONE);
                } else {
                    stateColor = BaseGraph.COLOR_RED;
                    stateTextCode = R.string.BATTERY_PLUGGED_DOCK;
                }
                break;
            // Any plugged value not listed above ends up here, including 0 (on battery). The row
            // shows blue with "discharging" and keeps the estimate visible.
            default:
                // Unplugged
                stateColor = BaseGraph.COLOR_BLUE;
                stateTextCode = R.string.BATTERY_STATUS_DISCHARGING;
                break;
        }

        stateText.setText(stateTextCode);
        stateText.setTextColor(stateColor);
        // The estimate is hidden only in the full branches, so this runs for devices that are
        // charging or discharging.
        if (loadReloadEstimation.getVisibility() == View.VISIBLE) {
            int remainingTime = targetDevice.remainingTime;
            if (remainingTime > 0) {
                loadReloadEstimation.setTextColor(stateColor);
                // Blue appears only in the unplugged branch. There the estimate comes from
                // formatChargeEstimate, and every charging colour uses formatReloadEstimate. If
                // remainingTime is 0 or negative, the layout's default text is left in place.
                loadReloadEstimation.setText(stateColor == BaseGraph.COLOR_BLUE
                        ? Formatter.formatChargeEstimate(remainingTime, activity)
                        : Formatter.formatReloadEstimate(remainingTime, activity));
            }
        }
        return rowView;
    }
}
