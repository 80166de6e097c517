/*
 * Fetches this device's awake-ratio statistics from a stats server off the UI thread, caches them
 * in shared preferences and renders them into an AwakeRatioView. onPreExecute shows the cached
 * values and fades in the progress holder, and doInBackground downloads, parses and saves the
 * JSON. onPostExecute then fades the progress holder out and shows the fresh result, or the cache
 * again if the fetch failed. Ranks and ratios are colored green, yellow or red, and both
 * histograms are drawn into bitmaps with a gauge scale on top.
 */
package awake.ratio;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ui.carousel.GaugeDrawer;
import app.graphics.ColorGradient;
import snapshot.report.ServerUrls;
import snapshot.report.SnapshotReporter;
import androidx.core.math.MathUtils;

class AwakeStatsTask extends AsyncTask<Void, Void, AwakeStats> {
    private static String logTag = "b";
    private final AwakeRatioView view;
    /**
     * Maps each Canvas to the GaugeDrawer built for it, so a canvas gets its gauge once and later
     * draws to it reuse that gauge.
     */
    private Map graphCache = new HashMap();

    public AwakeStatsTask(AwakeRatioView fragment) {
        this.view = fragment;
    }

    /**
     * Runs a 200 ms alpha animation on the progress holder while switching its visibility; it is
     * used to show the holder on start and hide it on finish.
     */
    private void fadeView(float fromAlpha, float toAlpha, int visibility) {
        Animation a = new AlphaAnimation(fromAlpha, toAlpha);
        a.setDuration(200);
        view.getProgressHolder().setAnimation(a);
        view.getProgressHolder().setVisibility(visibility);
    }

    /**
     * Rebuilds stats from the keys doInBackground writes. Every missing key defaults to zero, so
     * before the first successful fetch all ranks, counts and bars are zero and the time is the
     * epoch. The current ratio is always measured live, not read from the cache.
     */
    private AwakeStats loadCachedStats() {
        SharedPreferences prefs = ApplicationMain.getInstance().getPreferences();
        long lastFetchedTime = prefs.getLong("AWAKE_RATIO_LAST_FETCHED", 0L);
        AwakeStats stats = new AwakeStats();
        stats.awakeRatio = prefs.getFloat("AWAKE_RATIO", 0F);
        stats.currentRatio = getUptimeRatio();

        stats.right = prefs.getInt("AWAKE_RATIO_IN_MODEL_RANK", 0);
        stats.bottom = prefs.getInt("AWAKE_RATIO_OVERALL_RANK", 0);
        stats.left = prefs.getInt("AWAKE_RATIO_SAME_MODEL_COUNT", 0);
        stats.deviceCount = prefs.getInt("AWAKE_RATIO_DEVICE_COUNT", 0);
        stats.allDevicesHistogram = new JSONArray();
        // Reads exactly 20 buckets, the count drawHistogram expects, even if more were saved.
        for (int i = 0; i < 20; i++)
            try {
                stats.allDevicesHistogram.put(i, prefs.getFloat("AWAKE_RATIO_ALL_DEVICES_HISTOGRAM_" + i, 0F));
            } catch (JSONException e) {
                Log.e(logTag, "Problem reading all devices histogram ", e);
            }

        stats.inModelHistogram = new JSONArray();
        for (int i = 0; i < 20; i++)
            try {
                stats.inModelHistogram.put(i, prefs.getFloat("AWAKE_RATIO_IN_MODEL_HISTOGRAM_" + i, 0F));
            } catch (JSONException e) {
                Log.e(logTag, "Problem reading in model devices histogram ", e);
            }
        stats.timeMillis = lastFetchedTime;
        return stats;
    }

    /**
     * Must run on the UI thread, as both task callbacks that call it do. Each rank is colored
     * against its own group: the in-model rank against the same-model count, the overall rank
     * against the device count.
     */
    private void showStats(AwakeStats s) {
        view.getLeftLabel().setText(" " + s.right + " ");
        view.getLeftLabel().setTextColor(colorForRank(s.right, s.left));
        view.getSubtitleView().setText(" " + s.left + " ");
        view.getRightLabel().setText(" " + s.bottom + " ");
        view.getRightLabel().setTextColor(colorForRank(s.bottom, s.deviceCount));
        view.getCaptionView().setText(" " + s.deviceCount + " ");
        view.getAwakeRatio().setText(String.format("%.3f", s.awakeRatio));
        view.getAwakeRatio().setTextColor(colorForRatio(s.awakeRatio));
        view.getCurrentAwakeRatio().setText(String.format("%.3f", s.currentRatio));
        view.getCurrentAwakeRatio().setTextColor(colorForRatio(s.currentRatio));

        view.getLastUpdateTime().setText(" " + Formatter.formatFullDateTime(new Date(s.timeMillis)));
        GaugeDrawer topGraph = null, bottomGraph = null;
        // An image that has not been laid out yet reports zero size; then no bitmap is drawn and a
        // null gauge is passed to setGauges.
        int histoWidth = view.getLeftImage().getWidth(), histoHeight = view.getLeftImage().getHeight();
        if (histoWidth != 0 && histoHeight != 0) {
            Bitmap topChart = Bitmap.createBitmap(histoWidth, histoHeight, Bitmap.Config.ARGB_8888);
            Canvas topCanvas = new Canvas(topChart);
            topGraph = drawHistogram(topCanvas, topChart, s.allDevicesHistogram, s.awakeRatio + 0.001f, colorForRank(s.bottom, s.deviceCount));
            view.getLeftImage().setImageBitmap(topChart);
        }
        histoWidth = view.getRightImage().getWidth();
        histoHeight = view.getRightImage().getHeight();
        if (histoWidth != 0 && histoHeight != 0) {
            Bitmap bottomChart = Bitmap.createBitmap(histoWidth, histoHeight, Bitmap.Config.ARGB_8888);
            Canvas bottomCanvas = new Canvas(bottomChart);
            bottomGraph = drawHistogram(bottomCanvas, bottomChart, s.inModelHistogram, s.awakeRatio + 0.001f, colorForRank(s.right, s.left));
            view.getRightImage().setImageBitmap(bottomChart);
        }
        view.setGauges(topGraph, bottomGraph);
    }

    /**
     * Draws 20 bars shading from green at the first bucket to red at the last, each scaled against
     * the largest bucket, then draws the gauge scale and returns the gauge. For h = 150 and w =
     * 200: padding 10, text size clamp(15, 12, 24) = 15, bar area height 125, bar width 10; a
     * bucket at half the maximum gets top 62.5.
     */
    private GaugeDrawer drawHistogram(Canvas canvas, Bitmap chart, JSONArray data, float xOfScales, int cursorColor) {
        int bucketNumber = 20;
        int[] colors = new ColorGradient(new int[]{Color.GREEN, Color.RED}, new float[]{0F, 1F}, bucketNumber).getColors(1.0D);
        int w = canvas.getWidth(), h = canvas.getHeight();

        // Starts at the smallest positive double, so when every bucket is zero each bar computes 0
        // divided by it and gets top equal to height, a bar of no height.
        double maxY = Double.MIN_VALUE;
        // An array shorter than 20 logs a JSONException here for each missing index and skips that
        // bar below.
        for (int i = 0; i < bucketNumber; i++)
            try {
                maxY = Math.max(maxY, data.getDouble(i));
            } catch (JSONException e) {
                Log.e(logTag, "Problem reading devices histogram ", e);
            }

        Paint textPaint = new Paint();

        int verticalPadding = h / 15;
        int textSize = MathUtils.clamp(h / 10, 12, 24);
        int height = h - verticalPadding - textSize;
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setSubpixelText(true);
        float quantizedX = (float) w / bucketNumber;
        for (int i = 0; i < bucketNumber; i++) {
            try {
                textPaint.setColor(colors[i]);
                float left = quantizedX * i;
                float top = (float) (height * (1 - data.getDouble(i) / maxY));
                float bottom = height;
                float right = quantizedX * (i + 1);
                canvas.drawRect(left, top, right, bottom, textPaint);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!graphCache.containsKey(canvas)) {
            double minX = 0D, maxX = 1D;
            graphCache.put(canvas, new GaugeDrawer(canvas, chart, xOfScales, minX, maxX, cursorColor, w, h, textSize, verticalPadding, height, quantizedX, textPaint));
        }
        GaugeDrawer gauge = (GaugeDrawer) graphCache.get(canvas);
        gauge.drawScale();
        return gauge;
    }

    /**
     * Fraction of time since boot that the device has been awake: uptimeMillis stops in deep sleep
     * while elapsedRealtime keeps counting, so 1 hour awake over 10 hours since boot gives 0.1.
     */
    private float getUptimeRatio() {
        return (float) ((double) SystemClock.uptimeMillis() / SystemClock.elapsedRealtime());
    }

    /**
     * Below 0.2 is green, below 0.5 yellow, otherwise red; a NaN ratio fails both tests and is
     * red.
     */
    private int colorForRatio(float ratio) {
        if (ratio < 0.2)
            return Color.GREEN;
        if (ratio < 0.5)
            return Color.YELLOW;
        return Color.RED;
    }

    /**
     * Turns a 1-based rank into the share of the group ahead of it: rank 1 of 100 gives 0 (green),
     * rank 60 gives 0.59 (red). With cached zeros, -1 / 0 is negative infinity, which is green.
     */
    private int colorForRank(int rank, int count) {
        return colorForRatio((float) (rank - 1) / count);
    }

    /**
     * Runs off the UI thread. Any failure, from connection and I/O errors to missing JSON fields,
     * is caught, logged and turned into null, which applyStats replaces with cached stats.
     */
    @Override
    protected AwakeStats doInBackground(Void... params) {
        SnapshotReporter reporter = new SnapshotReporter();
        AwakeStats stats = null;
        try {
            // The request path ends with the device uuid taken from the snapshot reporter's device
            // info.
            URLConnection connection = ServerUrls.url("http", "stats.example", "/stats/awake-for-device/" + reporter.buildDeviceInfo().getString("uuid")).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) connection.getContent()));
            StringBuilder builder = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                builder.append(line);
            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject object = new JSONObject(tokener);

            stats = new AwakeStats();
            long now = System.currentTimeMillis();
            stats.awakeRatio = (float) object.getDouble("awake_ratio");
            stats.currentRatio = getUptimeRatio();
            stats.deviceModel = object.getString("model");
            stats.right = object.getInt("in_model_rank");
            stats.bottom = object.getInt("overall_rank");
            stats.left = object.getInt("same_model_count");
            stats.deviceCount = object.getInt("device_count");
            stats.allDevicesHistogram = object.getJSONArray("all_histogram");
            stats.inModelHistogram = object.getJSONArray("in_model_histogram");
            stats.timeMillis = now;

            // apply is reached only after every field and bucket has parsed, so a failure partway
            // leaves the previous cache as it was; apply writes to disk in the background.
            SharedPreferences.Editor editor = ApplicationMain.getInstance().getPreferences().edit();
            editor.putLong("AWAKE_RATIO_LAST_FETCHED", now);
            editor.putFloat("AWAKE_RATIO", stats.awakeRatio);
            editor.putInt("AWAKE_RATIO_IN_MODEL_RANK", stats.right);
            editor.putInt("AWAKE_RATIO_OVERALL_RANK", stats.bottom);
            editor.putInt("AWAKE_RATIO_SAME_MODEL_COUNT", stats.left);
            editor.putInt("AWAKE_RATIO_DEVICE_COUNT", stats.deviceCount);
            for (int i = 0; i < stats.allDevicesHistogram.length(); i++)
                editor.putFloat("AWAKE_RATIO_ALL_DEVICES_HISTOGRAM_" + i, (float) stats.allDevicesHistogram.getDouble(i));
            for (int i = 0; i < stats.inModelHistogram.length(); i++)
                editor.putFloat("AWAKE_RATIO_IN_MODEL_HISTOGRAM_" + i, (float) stats.inModelHistogram.getDouble(i));
            editor.apply();
        } catch (Throwable e) {
            Log.e(logTag, "Problem fetching awake stats ", e);
            stats = null;
        }
        return stats;
    }

    /**
     * Runs on the UI thread before the fetch, so the screen shows the last saved values at once
     * while the progress holder fades in.
     */
    @Override
    protected void onPreExecute() {
        AwakeStats s = loadCachedStats();
        showStats(s);
        fadeView(0F, 1F, View.VISIBLE);
    }

    /**
     * Hides the progress holder first, then shows the fresh stats, or the cached ones when the
     * fetch returned null.
     */
    protected void applyStats(AwakeStats s) {
        fadeView(1F, 0F, View.GONE);
        if (s == null)
            s = loadCachedStats();
        showStats(s);
    }

    @Override
    protected void onPostExecute(AwakeStats result) {
        applyStats(result);
    }

}
