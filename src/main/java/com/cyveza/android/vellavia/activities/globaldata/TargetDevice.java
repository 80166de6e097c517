/*
 * Holds one monitored device's values parsed from the server reply. deviceId goes back to the
 * server when removing the device, and the other fields drive the row display.
 */
package com.cyveza.android.vellavia.activities.globaldata;

class TargetDevice {
    final int deviceId;
    final String label;
    final int batteryLevel;
    final int status;
    final int plugged;
    final int remainingTime;

    TargetDevice(int deviceId, String label, int batteryLevel, int status, int plugged, int remainingTime) {
        this.deviceId = deviceId;
        this.label = label;
        this.batteryLevel = batteryLevel;
        this.status = status;
        this.plugged = plugged;
        this.remainingTime = remainingTime;
    }
}
