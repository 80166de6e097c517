/*
 * Fetches one connection type's charging-load statistics from a stats server, caches them in
 * SharedPreferences and draws them into a LoadStatsView. onPreExecute renders the cache and fades
 * the progress overlay in. doInBackground downloads the JSON on a worker thread and writes every
 * field to preferences under keys ending in the connection type. onPostExecute fades the overlay
 * out and renders the fresh model, or the cache again if the fetch returned null. Preferences are
 * the only state shared between the background step and the UI steps.
 */
package ui.loadstats;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.graphics.ColorGradient;
import snapshot.report.ServerUrls;
import snapshot.report.SnapshotReporter;
import app.ui.carousel.GaugeDrawer;
import androidx.core.math.MathUtils;

public class LoadStatsTask extends AsyncTask<Void, Void, LoadStatsModel> {

    private static String TAG = "c";

    /**
     * Maps each Canvas passed to drawHistogram to the GaugeDrawer built for it; a drawer is
     * created only the first time its canvas is seen.
     */
    private Map canvasRenderers = new HashMap();

    private final LoadStatsView views;
    /**
     * 1, 2 and 3 select "usb", "ac" and "wireless"; any other value leaves the key suffix and the
     * URL segment empty.
     */
    private final int sourceTypeId;

    private final String connectionType;

    public LoadStatsTask(final LoadStatsView views, final int sourceTypeId) {
        this.views = views;
        this.sourceTypeId = sourceTypeId;
        this.connectionType = connectionTypeName(sourceTypeId);
    }

    /**
     * Attaches a 200 ms fade to the progress overlay and sets its final visibility; called with
     * (0, 1, VISIBLE) before the fetch and (1, 0, GONE) after it.
     */
    private void animateFade(float alphaStart, float alphaEnd, int viewGone) {
        AlphaAnimation fadeAnimation = new AlphaAnimation(alphaStart, alphaEnd);
        fadeAnimation.setDuration(200);
        views.getProgressBarHolder().setAnimation(fadeAnimation);
        views.getProgressBarHolder().setVisibility(viewGone);
    }

    /**
     * Rebuilds a model from preferences with every default 0, so a type never fetched yields
     * loadTime 0, zero ranks, time 0, and zero-filled arrays of 20 histogram values and 21 bin
     * edges. A failed put is logged and skipped.
     */
    private LoadStatsModel loadCachedStats() {
        SharedPreferences prefs = ApplicationMain.getInstance().getPreferences();
        long timeFetched = prefs.getLong("SINGLE_LOAD_STATS_LAST_FETCHED" + connectionType, 0);
        LoadStatsModel stats = new LoadStatsModel();
        stats.loadTime = prefs.getFloat("SINGLE_LOAD_STATS_LOAD_TIME" + connectionType, 0l);
        stats.right = prefs.getInt("SINGLE_LOAD_STATS_IN_MODEL_RANK" + connectionType, 0);
        stats.bottom = prefs.getInt("SINGLE_LOAD_STATS_OVERALL_RANK" + connectionType, 0);
        stats.left = prefs.getInt("SINGLE_LOAD_STATS_SAME_MODEL_LOAD_COUNT" + connectionType, 0);
        stats.top = prefs.getInt("SINGLE_LOAD_STATS_ALL_DEVICE_LOAD_COUNT" + connectionType, 0);
        stats.allDevicesHistogram = new JSONArray();
        for (int i = 0; i < 20; ++i)
            try {
                stats.allDevicesHistogram.put(i, prefs.getFloat("SINGLE_LOAD_STATS_ALL_DEVICES_HISTOGRAM" + connectionType + "_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading all devices histogram ", e);
            }
        stats.allDevicesBins = new JSONArray();
        for (int i = 0; i < 21; ++i)
            try {
                stats.allDevicesBins.put(i, prefs.getFloat("SINGLE_LOAD_STATS_ALL_DEVICES_HISTOGRAM_BINS" + connectionType + "_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading all devices histogram bins", e);
            }
        stats.inModelHistogram = new JSONArray();
        for (int i = 0; i < 20; ++i)
            try {
                stats.inModelHistogram.put(i, prefs.getFloat("SINGLE_LOAD_STATS_IN_MODEL_HISTOGRAM" + connectionType + "_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading in model devices histogram ", e);
            }
        stats.inModelBins = new JSONArray();
        for (int i = 0; i < 21; ++i)
            try {
                stats.inModelBins.put(i, prefs.getFloat("SINGLE_LOAD_STATS_IN_MODEL_HISTOGRAM_BINS" + connectionType + "_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading in model devices histogram bins", e);
            }
        // Uses the stored fetch time rather than now, so the last-update label tells when the
        // cached data was downloaded.
        stats.timeMillis = timeFetched;
        return stats;
    }

    private void renderStats(LoadStatsModel stats) {
        // loadTime 0, which is also the cache default, is read as no data and hides the rank rows
        // and the same-model graph.
        Float loadTime = stats.loadTime != 0 ? stats.loadTime : null;
        if (loadTime != null) {
            views.getModelRankLine().setVisibility(View.VISIBLE);
            views.getModelNoRankLine().setVisibility(View.GONE);
            views.getSameModelGraphArea().setVisibility(View.VISIBLE);
            views.getAllDevicesRankLine().setVisibility(View.VISIBLE);

            // left is the same-model count, top the all-device count, right the in-model rank and
            // bottom the overall rank. E.g. rank 3 of 10 gives ratioColor (3 - 1) / 10 = 0.2,
            // which is yellow.
            views.getLeftLabel().setText(" " + stats.right + " ");
            views.getLeftLabel().setTextColor(ratioColor(stats.right, stats.left));

            views.getSubtitleView().setText(" " + stats.left + " ");

            views.getLoadTimeLabel().setText(String.format("%.1f", stats.loadTime));
            views.getLoadTimeLabel().setTextColor(loadColor(loadTime));

            views.getRightLabel().setText(" " + stats.bottom + " ");
            views.getRightLabel().setTextColor(ratioColor(stats.bottom, stats.top));

            views.getCaptionView().setText(" " + stats.top + " ");
        } else {
            views.getModelRankLine().setVisibility(View.GONE);
            views.getModelNoRankLine().setVisibility(View.VISIBLE);
            views.getSameModelGraphArea().setVisibility(View.GONE);
            views.getAllDevicesRankLine().setVisibility(View.GONE);

            views.getLoadTimeLabel().setText(ApplicationMain.getInstance()
                    .getString(R.string.no_charge_duration_data_yet)
                    .replace("\n", System.getProperty("line.separator")));
            views.getLoadTimeLabel().setTextColor(0xFF880000);
        }
        views.getLastUpdateLabel().setText(" " + Formatter.formatFullDateTime(new Date(stats.timeMillis)));
        // Both sizes are 0 until the view is laid out; in that case nothing is drawn, the old
        // image stays and its gauge stays null.
        int width = views.getAllDevicesGraph().getWidth();
        int height = views.getAllDevicesGraph().getHeight();
        GaugeDrawer allDevicesGauge = null, inModelDevicesGauge = null;
        if (width != 0 && height != 0) {
            Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(newBitmap);
            try {
                // Drawn even without data, with a null myValue. The range is bin edges 0 and 20 of
                // the 21-edge array, and a shorter array throws JSONException here.
                allDevicesGauge = drawHistogram(c,
                        newBitmap,
                        stats.allDevicesHistogram,
                        loadTime,
                        stats.allDevicesBins.getDouble(0), stats.allDevicesBins.getDouble(20),
                        ratioColor(stats.bottom, stats.top));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set even if the bin lookup threw, which leaves the new bitmap blank.
            views.getAllDevicesGraph().setImageBitmap(newBitmap);
        }
        if (loadTime != null) {
            int inModelWidth = views.getSameModelGraph().getWidth();
            int inModelHeight = views.getSameModelGraph().getHeight();
            if (inModelWidth != 0 && inModelHeight != 0) {
                Bitmap newBitmap = Bitmap.createBitmap(inModelWidth, inModelHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(newBitmap);
                try {
                    inModelDevicesGauge = drawHistogram(c,
                            newBitmap,
                            stats.inModelHistogram,
                            loadTime,
                            stats.inModelBins.getDouble(0), stats.inModelBins.getDouble(20),
                            ratioColor(stats.right, stats.left));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                views.getSameModelGraph().setImageBitmap(newBitmap);
            }
        }
        // Called on every render; a gauge that was not drawn is passed as null.
        views.setGauges(allDevicesGauge, inModelDevicesGauge);
    }

    /**
     * Draws 20 bars colored along a green-to-red gradient, scaled so the largest value fills the
     * chart height. It then hands scale drawing to a GaugeDrawer cached per canvas and returns
     * that drawer.
     */
    private GaugeDrawer drawHistogram(
            Canvas c,
            Bitmap b,
            JSONArray histogram,
            Float myValue,
            double binLow,
            double binHigh,
            int paintColor) {
        ColorGradient grad = new ColorGradient(new int[] {Color.argb(255, 0, 255, 0),
                Color.argb(255, 255, 0, 0)}, new float[] {0f, 1f}, 20);
        // Indexed 0 to 19 below, one color per bar.
        int[] bins = grad.getColors(1.0);
        int w = c.getWidth();
        int h = c.getHeight();
        // Double.MIN_VALUE is the smallest positive double, so an all-zero histogram gives value /
        // max = 0 and zero-height bars rather than NaN.
        double max = Double.MIN_VALUE;
        for (int i = 0; i < 20; ++i)
            try {
                final double value = histogram.getDouble(i);
                max = Math.max(max, value);
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading devices histogram ", e);
            }
        Paint p = new Paint();
        // Text size is a tenth of the height, clamped to 12..24. E.g. h = 300 gives 24, tick marks
        // 12 and chartHeight 300 - 12 - 24 = 264, leaving room below the bars.
        int textSize = MathUtils.clamp(h / 10, 12, 24);
        int tickMarkSize = textSize / 2;
        int chartHeight = h - tickMarkSize - textSize;
        p.setTextSize(textSize);
        p.setStyle(Paint.Style.FILL);
        p.setSubpixelText(true);
        // Bar width as a float; w = 400 gives 20 px, with bar i spanning i * 20 to (i + 1) * 20.
        float x = w / 20f;
        for (int i = 0; i < 20; ++i)
            try {
                p.setColor(bins[i]);
                final double value = histogram.getDouble(i);
                // The top edge is chartHeight * (1 - value / max), so the tallest bar reaches y =
                // 0; with chartHeight 264, a half-max bar starts at 132.
                c.drawRect(
                        i * (x),
                        (float) (chartHeight * (1.0 - value / max)),
                        (i + 1) * (x),
                        chartHeight,
                        p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // The drawer captures this canvas, bitmap and layout values once; later calls with the
        // same canvas reuse it and only redraw the scale.
        if (!canvasRenderers.containsKey(c))
            canvasRenderers.put(c, new GaugeDrawer(c, b, myValue, binLow, binHigh, paintColor, w, h, textSize, tickMarkSize, chartHeight, x, p));
        GaugeDrawer drawer = (GaugeDrawer) canvasRenderers.get(c);
        drawer.drawScale();
        return drawer;
    }

    /**
     * Connects with a 5 s connect timeout and a 30 s read timeout, reads the body line by line,
     * joins the lines without newlines and parses the result as one JSON object. Network and parse
     * errors propagate to the caller.
     */
    private static JSONObject fetchJson(URL u) throws IOException, JSONException {
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setConnectTimeout(5000); // milliseconds
        con.setReadTimeout(30000); // milliseconds
        con.connect();
        BufferedReader br = new BufferedReader(
                new InputStreamReader((InputStream) con.getContent()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        JSONTokener jt = new JSONTokener(sb.toString());
        JSONObject j = new JSONObject(jt);
        return j;
    }

    private String connectionTypeName(final int sourceTypeId) {
        switch (sourceTypeId) {
            case 1:
                return "usb";
            case 2:
                return "ac";
            case 3:
                return "wireless";
            default:
                return "";
        }
    }

    /**
     * Maps a ratio to green below 0.2, yellow below 0.5 and red otherwise; it is also applied
     * directly to the load time.
     */
    private int loadColor(float ratio) {
        if (ratio < 0.2) return Color.GREEN;
        if (ratio < 0.5) return Color.YELLOW;
        return Color.RED;
    }

    /**
     * Rank 1 gives 0, which is green. The cast makes this a float division, so a zero total gives
     * -Infinity (green) for rank 0 and NaN (red, failing both tests) for rank 1.
     */
    private int ratioColor(int v1, int v2) {
        return loadColor((float) (v1 - 1) / v2);
    }

    /**
     * Runs on the worker thread. Any Throwable, whether from the network, a missing key or a short
     * array, is logged and turns into null, so onPostExecute falls back to the cache. Since
     * apply() is the last step, a failure leaves the stored cache untouched.
     */
    @Override
    protected LoadStatsModel doInBackground(Void... params) {
        SnapshotReporter reporter = new SnapshotReporter();
        LoadStatsModel stats = null;
        try {
            final String connectionType = connectionTypeName(sourceTypeId);
            // The path is built from the connection type and the device uuid from
            // SnapshotReporter.
            JSONObject resp = fetchJson(
                    ServerUrls.url("https", "stats.example", "/stats/" + connectionType + "-load-stats-for-device/" +
                            reporter.buildDeviceInfo().getString("uuid")));
            stats = new LoadStatsModel();
            final long timeMillis = System.currentTimeMillis();
            stats.loadTime = (float) resp.getDouble("load_time");
            stats.deviceModel = resp.getString("model");
            stats.right = resp.getInt("in_model_load_rank");
            stats.bottom = resp.getInt("overall_load_rank");
            stats.left = resp.getInt("same_model_load_count");
            stats.top = resp.getInt("device_load_count");
            stats.allDevicesHistogram = resp.getJSONArray("all_load_histogram");
            stats.inModelHistogram = resp.getJSONArray("in_model_load_histogram");
            stats.allDevicesBins = resp.getJSONArray("all_load_histogram_bins");
            stats.inModelBins = resp.getJSONArray("in_model_load_histogram_bins");
            stats.timeMillis = timeMillis;
            SharedPreferences.Editor editor = ApplicationMain.getInstance().getPreferences().edit();
            // Write to cache
            editor.putLong("SINGLE_LOAD_STATS_LAST_FETCHED" + connectionType, timeMillis);
            editor.putFloat("SINGLE_LOAD_STATS_LOAD_TIME" + connectionType, stats.loadTime);
            editor.putInt("SINGLE_LOAD_STATS_IN_MODEL_RANK" + connectionType, stats.right);
            editor.putInt("SINGLE_LOAD_STATS_OVERALL_RANK" + connectionType, stats.bottom);
            editor.putInt("SINGLE_LOAD_STATS_SAME_MODEL_LOAD_COUNT" + connectionType, stats.left);
            editor.putInt("SINGLE_LOAD_STATS_ALL_DEVICE_LOAD_COUNT" + connectionType, stats.top);
            // Indices below the all-devices histogram length are copied for all four arrays, so
            // the other three must be at least that long; otherwise getDouble throws and the fetch
            // is discarded.
            for (int i = 0; i < stats.allDevicesHistogram.length(); ++i) {
                editor.putFloat("SINGLE_LOAD_STATS_ALL_DEVICES_HISTOGRAM" + connectionType + "_" + i, (float) stats.allDevicesHistogram.getDouble(i));
                editor.putFloat("SINGLE_LOAD_STATS_IN_MODEL_HISTOGRAM" + connectionType + "_" + i, (float) stats.inModelHistogram.getDouble(i));
                editor.putFloat("SINGLE_LOAD_STATS_ALL_DEVICES_HISTOGRAM_BINS" + connectionType + "_" + i, (float) stats.allDevicesBins.getDouble(i));
                editor.putFloat("SINGLE_LOAD_STATS_IN_MODEL_HISTOGRAM_BINS" + connectionType + "_" + i, (float) stats.inModelBins.getDouble(i));
            }
            // The bin arrays hold one more entry than the histograms
            for (int i = stats.allDevicesHistogram.length(); i < stats.allDevicesBins.length(); ++i) {
                editor.putFloat("SINGLE_LOAD_STATS_ALL_DEVICES_HISTOGRAM_BINS" + connectionType + "_" + i, (float) stats.allDevicesBins.getDouble(i));
            }
            // Also starts from the all-devices histogram length, so the in-model bins are assumed
            // to line up with it.
            for (int i = stats.allDevicesHistogram.length(); i < stats.inModelBins.length(); ++i) {
                editor.putFloat("SINGLE_LOAD_STATS_IN_MODEL_HISTOGRAM_BINS" + connectionType + "_" + i, (float) stats.inModelBins.getDouble(i));
            }
            editor.apply();
        } catch (Throwable e) {
            Log.e(TAG, "Problem fetching load stats ", e);
            stats = null;
        }
        return stats;
    }

    /**
     * Fades the progress overlay out, then renders the fetched stats, or the cache again when the
     * result is null.
     */
    protected void onStatsLoaded(final LoadStatsModel result) {
        animateFade(1, 0, View.GONE);
        // A null result re-reads the cache, so the screen keeps the data onPreExecute drew, with
        // its original fetch time.
        renderStats(result != null ? result : loadCachedStats());
    }

    @Override
    protected void onPostExecute(final LoadStatsModel result) {
        onStatsLoaded(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so cached stats are visible while the
        // overlay fades in.
        renderStats(loadCachedStats());
        animateFade(0, 1, View.VISIBLE);
    }
}
