/*
 * Holds one set of unload stats, fetched or read from preferences; the inherited left, top, right
 * and bottom fields carry the counts and ranks as toString labels them.
 */
package app.privabex;

import org.json.JSONArray;

import app.ui.carousel.ChartMetrics;

class PrivaBex extends ChartMetrics {

    public String model;

    Float unloadTime;

    JSONArray allDevicesHistogram;
    JSONArray inModelHistogram;

    public JSONArray allDevicesHistogramBins;
    public JSONArray inModelHistogramBins;

    @Override
    public String toString() {
        return "sameModelCount : " + left + "totalModelCount : " + top +
                "inModelRank : " + right + "overallRank : " + bottom;
    }
}
