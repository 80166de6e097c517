/*
 * Awake-ratio stats from the server or from preferences: inherited left is the same-model count,
 * right the in-model rank, bottom the overall rank.
 */
package awake.ratio;

import org.json.JSONArray;

import app.ui.carousel.ChartMetrics;

public class AwakeStats extends ChartMetrics {
    JSONArray allDevicesHistogram;
    float awakeRatio;
    float currentRatio;
    int deviceCount;
    JSONArray inModelHistogram;
    public String deviceModel;

    @Override
    public String toString() {
        return "sameModelCount : " + left + "totalModelCount : " + deviceCount
                + "inModelRank : " + right
                + "overallRank : " + bottom;
    }
}
