package ui.loadstats;

import org.json.JSONArray;

import app.ui.carousel.ChartMetrics;

/**
* Load statistics compiled from data collected from other devices.
*/
class LoadStatsModel extends ChartMetrics {

    /**
     * Zero means no load time is known, and renderStats then shows a placeholder.
     */
    Float loadTime;

    // All devices
    JSONArray allDevicesHistogram;

    // This model
    JSONArray inModelHistogram;

    public JSONArray allDevicesBins;

    public JSONArray inModelBins;

    public String deviceModel;

    @Override
    public String toString() {
        // left, top, right and bottom come from ChartMetrics; this shows which count or rank each
        // one holds.
        return "sameModelCount : " + left +
                "totalModelCount : " + top +
                "inModelRank : " + right +
                "overallRank : " + bottom;
    }

}
