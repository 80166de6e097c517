/*
 * Fetches this device's unload stats on a background thread, caches them in shared preferences and
 * renders them into the given views. onPreExecute binds the cached copy and fades the progress
 * overlay in; doInBackground downloads and parses the JSON and rewrites the cache; onPostExecute
 * fades the overlay out and binds the new result, or the cache again if the fetch failed.
 * bindStats fills the texts and draws 20-bar histograms into bitmaps, each finished by a
 * GaugeDrawer.
 */
package app.privabex;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;

import java.io.BufferedReader;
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

import app.ui.carousel.GaugeDrawer;
import app.graphics.ColorGradient;
import snapshot.report.ServerUrls;
import snapshot.report.SnapshotReporter;

public class StatsLoader extends AsyncTask<Void, Void, PrivaBex> {

    private static final String TAG = "b";

    private final PrivaBexViews views;
    /**
     * Keyed by Canvas, so a drawer is built once per canvas; bindStats makes a new Canvas for
     * every drawing.
     */
    private Map canvasCache = new HashMap();

    public StatsLoader(PrivaBexViews views) {
        this.views = views;
    }

    /**
     * Sets the final visibility right away while the 200 ms alpha animation plays.
     */
    private void fadeTo(float fromAlpha, float toAlpha, int visibility) {
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(200);
        views.progressHolder().setAnimation(animation);
        views.progressHolder().setVisibility(visibility);
    }

    /**
     * Rebuilds stats from the keys doInBackground writes; unwritten keys read as 0, so on first
     * run the unload time of 0 makes bindStats show the no-data state.
     */
    private PrivaBex loadCachedStats() {
        SharedPreferences preferences = ApplicationMain.getInstance().getPreferences();
        long timestamp = preferences.getLong("LOAD_STATS_LAST_FETCHED", 0L);

        PrivaBex stats = new PrivaBex();
        stats.unloadTime = preferences.getFloat("LOAD_STATS_UNLOAD_TIME", 0);
        stats.right = preferences.getInt("LOAD_STATS_IN_MODEL_RANK", 0);
        stats.bottom = preferences.getInt("LOAD_STATS_OVERALL_RANK", 0);
        stats.left = preferences.getInt("LOAD_STATS_SAME_MODEL_UNLOAD_COUNT", 0);
        stats.top = preferences.getInt("LOAD_STATS_ALL_DEVICE_UNLOAD_COUNT", 0);

        stats.allDevicesHistogram = new JSONArray();
        // Always reads 20 values and 21 bin edges, whatever count the last download stored; absent
        // keys give 0.
        for (int i = 0; i < 20; i++) {
            try {
                stats.allDevicesHistogram.put(i, preferences.getFloat("LOAD_STATS_ALL_DEVICES_HISTOGRAM_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading all devices histogram ", e);
            }
        }
        stats.allDevicesHistogramBins = new JSONArray();
        for (int i = 0; i < 21; i++) {
            try {
                stats.allDevicesHistogramBins.put(i, preferences.getFloat("LOAD_STATS_ALL_DEVICES_HISTOGRAM_BINS_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading all devices histogram bins", e);
            }
        }


        stats.inModelHistogram = new JSONArray();
        for (int i = 0; i < 20; i++) {
            try {
                stats.inModelHistogram.put(i, preferences.getFloat("LOAD_STATS_IN_MODEL_HISTOGRAM_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading in model devices histogram ", e);
            }
        }
        stats.inModelHistogramBins = new JSONArray();
        for (int i = 0; i < 21; i++) {
            try {
                stats.inModelHistogramBins.put(i, preferences.getFloat("LOAD_STATS_IN_MODEL_HISTOGRAM_BINS_" + i, 0));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading in model devices histogram bins", e);
            }
        }
        stats.timeMillis = timestamp;
        return stats;
    }

    private void bindStats(PrivaBex stats) {
        // An unload time of exactly 0 is treated as no data and turned into null, which selects
        // the no-data layout below and also skips the same-model histogram.
        Float unloadTime = stats.unloadTime != 0 ? stats.unloadTime : null;
        if (unloadTime !=null ) {
            views.modelRankLine().setVisibility(View.VISIBLE);
            views.modelNoRankLine().setVisibility(View.GONE);
            views.sameModelGraphArea().setVisibility(View.VISIBLE);
            views.allDevicesRankLine().setVisibility(View.VISIBLE);

            views.getLeftLabel().setText(" " + stats.right + " ");
            // E.g. in-model rank 30 among 100 same-model devices gives ratio 0.29, which is
            // yellow.
            views.getLeftLabel().setTextColor(colorForRank(stats.right, stats.left));
            views.getSubtitleView().setText(" " + stats.left + " ");
            views.unloadTime().setText(String.format("%.1f", stats.unloadTime));
            // The unload time itself is passed as the ratio, unlike the ranks, which are
            // normalized by their counts.
            views.unloadTime().setTextColor(colorForRatio(unloadTime));
            views.getRightLabel().setText(" " + stats.bottom + " ");
            views.getRightLabel().setTextColor(colorForRank(stats.bottom, stats.top));
            views.getCaptionView().setText(" " + stats.top + " ");
        } else {
            views.modelRankLine().setVisibility(View.GONE);
            views.modelNoRankLine().setVisibility(View.VISIBLE);
            views.sameModelGraphArea().setVisibility(View.GONE);
            views.allDevicesRankLine().setVisibility(View.GONE);

            views.unloadTime().setText(ApplicationMain.getInstance().getString(R.string.no_autonomy_data_yet)
                    .replace("\n", System.getProperty("line.separator")));
            views.unloadTime().setTextColor(0xff880000);
        }
        // With nothing cached timeMillis is 0, so the date shown is the epoch in local time.
        views.lastUpdateTime().setText(" " + Formatter.formatFullDateTime(new Date(stats.timeMillis)));

        GaugeDrawer allDevicesGauge = null;
        GaugeDrawer inModelGauge = null;

        int allDevicesWidth = views.getLeftImage().getWidth();
        int allDevicesHeight = views.getLeftImage().getHeight();
        // Sizes are 0 before the first layout pass, and Bitmap.createBitmap rejects a 0 size, so
        // the graph is skipped then.
        if (allDevicesWidth != 0 && allDevicesHeight != 0) {
            Bitmap allDevicesBitmap = Bitmap.createBitmap(allDevicesWidth, allDevicesHeight, Bitmap.Config.ARGB_8888);
            Canvas allDevicesCanvas = new Canvas(allDevicesBitmap);
            try {
                // Drawn even without data, from cached zeros; the scale spans bin edge 0 to edge
                // 20, and a bins array shorter than 21 throws, leaving the gauge null over a blank
                // bitmap.
                allDevicesGauge = drawHistogram(
                        allDevicesCanvas,
                        allDevicesBitmap,
                        stats.allDevicesHistogram,
                        unloadTime,
                        stats.allDevicesHistogramBins.getDouble(20),
                        stats.allDevicesHistogramBins.getDouble(0),
                        colorForRank(stats.bottom, stats.top)
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            views.getLeftImage().setImageBitmap(allDevicesBitmap);
        }

        if (unloadTime !=null) {
            int inModelWidth = views.getRightImage().getWidth();
            int inModelHeight = views.getRightImage().getHeight();
            if (inModelWidth != 0 && inModelHeight != 0) {
                Bitmap inModelBitmap = Bitmap.createBitmap(inModelWidth, inModelHeight, Bitmap.Config.ARGB_8888);
                Canvas inModelCanvas = new Canvas(inModelBitmap);
                try {
                    inModelGauge = drawHistogram(
                            inModelCanvas,
                            inModelBitmap,
                            stats.inModelHistogram,
                            unloadTime,
                            stats.inModelHistogramBins.getDouble(20),
                            stats.inModelHistogramBins.getDouble(0),
                            colorForRank(stats.right, stats.left)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                views.getRightImage().setImageBitmap(inModelBitmap);
            }

        }
        // Either gauge may be null: its image not sized yet, its bins too short, or, for the
        // same-model one, no data.
        views.setGauges(allDevicesGauge, inModelGauge);
    }

    /**
     * Draws 20 bars scaled to the tallest bin above a strip kept for axis text, then has a
     * GaugeDrawer, built with this canvas and its sizes, draw the scale.
     */
    private GaugeDrawer drawHistogram(Canvas canvas,
                               Bitmap bitmap,
                               JSONArray histogram,
                               Float unloadTime,
                               double maxValue,
                               double minValue,
                               int ourColor) {
        // Generate color gradient for histogram fill
        ColorGradient gradient = new ColorGradient(new int[]{Color.GREEN, Color.RED},
                new float[]{0.0f, 1.0f}, 20);
        int[] colors = gradient.getColors(1.0);

        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();

        // Starting at the smallest positive double keeps the division below finite: an all-zero
        // histogram gives 0 / MIN_VALUE = 0, so every bar has zero height instead of producing
        // NaN.
        double maxHistValue = Double.MIN_VALUE;
        for (int i = 0; i < 20; i++) {
            try {
                // With fewer than 20 entries the missing ones throw, get logged and are left out
                // of the maximum.
                maxHistValue = Math.max(maxHistValue, histogram.getDouble(i));
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading devices histogram ", e);
            }
        }

        Paint paint = new Paint();

        // Leave room for text under the axis
        final int pixelsPerSP = androidx.core.math.MathUtils.clamp(canvasHeight/10, 12, 24);
        // Text is a tenth of the height, held within 12 to 24 px, and 1.5 text heights are kept
        // below the bars: a 300 px canvas gives 24 px and effectiveHeight 300 - 36 = 264, a 100 px
        // one gives 12 px and 100 - 18 = 82.
        final int effectiveHeight = canvasHeight - (pixelsPerSP / 2 + pixelsPerSP);

        // Histogram knows bin index, not the bin ranges:
        float barWidth = (float)canvasWidth / 20;
        paint.setTextSize(pixelsPerSP);
        paint.setStyle(Paint.Style.FILL);
        paint.setSubpixelText(true);
        for (int i = 0; i < 20; i++) {
            // Bars are drawn from the last bin to the first
            int idx = 19 - i;
            try {
                paint.setColor(colors[i]);
                // Height is the bar's top edge measured from the canvas top: a bin at half the
                // maximum gives 264 * 0.5 = 132, so the bar spans 132 to 264.
                double height = effectiveHeight * (1.0 - histogram.getDouble(idx) / maxHistValue);
                // E.g. 20 px per bar on a 400 px canvas, so bar 0, holding bin 19, spans 0 to 20
                // px.
                canvas.drawRect(i * barWidth, (float)height, (i + 1) * barWidth, effectiveHeight, paint);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // caching stuff
        if (!canvasCache.containsKey(canvas)) {
            canvasCache.put(canvas, new GaugeDrawer(canvas, bitmap, unloadTime, maxValue, minValue, ourColor, canvasWidth, canvasHeight, pixelsPerSP, pixelsPerSP / 2, effectiveHeight, barWidth, paint));
        }
        GaugeDrawer gauge = (GaugeDrawer)canvasCache.get(canvas);
        gauge.drawScale();
        return gauge;
    }

    /**
     * A ratio under 0.2 is green, under 0.5 yellow, else red; NaN fails both tests and is red.
     */
    private int colorForRatio(float ratio) {
        if (ratio < 0.2)
            // Green
            return Color.GREEN;
        else if (ratio < 0.5)
            // Yellow
            return Color.YELLOW;
        else
            // Red
            return Color.RED;
    }

    private int colorForRank(int rank, int maxRank) {
        // Rank 1 maps to 0 and is green; rank 60 of 100 gives 0.59, red. A count of 0 with rank 0,
        // as from an empty cache, gives -Infinity, which is green, not an exception.
        return colorForRatio((float) (rank - 1) / maxRank);
    }

    @Override
    protected PrivaBex doInBackground(Void... params) {
        SnapshotReporter rep = new SnapshotReporter();
        HttpURLConnection httpConn;
        URL url;
        PrivaBex output = null;
        try {
            // The device UUID from the reporter's device info ends the path, so the request is
            // specific to this device.
            url = ServerUrls.url("http", "stats.example", "/stats/load-stats-for-device/" + rep.buildDeviceInfo().getString("uuid"));
            httpConn = (HttpURLConnection) url.openConnection();
            // Connect waits up to 5 s and each read up to 30 s; a timeout ends in the catch with a
            // null result.
            httpConn.setConnectTimeout(5000);
            httpConn.setReadTimeout(30000);
            httpConn.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) httpConn.getContent()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ( (line = reader.readLine()) != null) {
                builder.append(line);
            }

            String jsonstring = builder.toString();
            JSONTokener jsonTokener = new JSONTokener(jsonstring);
            JSONObject json = new JSONObject(jsonTokener);

            output = new PrivaBex();
            long timeNow = System.currentTimeMillis();

            output.unloadTime = (float)json.getDouble("unload_time");

            output.model = json.getString("model");

            // Ranks and counts go into the inherited edge fields: right is the in-model rank,
            // bottom the overall rank, left the same-model count, top the all-device count.
            output.right = json.getInt("in_model_unload_rank");

            output.bottom = json.getInt("overall_unload_rank");

            output.left = json.getInt("same_model_unload_count");

            output.top = json.getInt("device_unload_count");

            output.allDevicesHistogram = json.getJSONArray("all_unload_histogram");

            output.inModelHistogram = json.getJSONArray("in_model_unload_histogram");
            output.allDevicesHistogramBins = json.getJSONArray("all_unload_histogram_bins");
            output.inModelHistogramBins = json.getJSONArray("in_model_unload_histogram_bins");

            // Any missing key throws before this point, so nothing is stored and null is
            // returned.
            output.timeMillis = timeNow;
            SharedPreferences.Editor editor = ApplicationMain.getInstance().getPreferences().edit();
            editor.putLong("LOAD_STATS_LAST_FETCHED", timeNow);
            editor.putFloat("LOAD_STATS_UNLOAD_TIME", output.unloadTime);

            editor.putInt("LOAD_STATS_IN_MODEL_RANK", output.right);
            editor.putInt("LOAD_STATS_OVERALL_RANK", output.bottom);
            editor.putInt("LOAD_STATS_SAME_MODEL_UNLOAD_COUNT", output.left);
            editor.putInt("LOAD_STATS_ALL_DEVICE_UNLOAD_COUNT", output.top);

            // The in-model arrays are indexed by the all-devices lengths, so a shorter one throws
            // here and, apply being last, nothing from this fetch is stored.
            for (int i = 0; i < output.allDevicesHistogram.length(); i++) {
                editor.putFloat("LOAD_STATS_ALL_DEVICES_HISTOGRAM_" + i, (float) output.allDevicesHistogram.getDouble(i));
                editor.putFloat("LOAD_STATS_IN_MODEL_HISTOGRAM_" + i, (float)output.inModelHistogram.getDouble(i));
            }
            // The bins are read back with one more entry than the histograms
            for (int i = 0; i < output.allDevicesHistogramBins.length(); i++) {
                editor.putFloat("LOAD_STATS_ALL_DEVICES_HISTOGRAM_BINS_" + i, (float)output.allDevicesHistogramBins.getDouble(i));
                editor.putFloat("LOAD_STATS_IN_MODEL_HISTOGRAM_BINS_" + i, (float)output.inModelHistogramBins.getDouble(i));
            }

            /* Successful */
            editor.apply();
        } catch (Throwable  e) {
            // Catching Throwable turns every failure, from network and parsing to a missing UUID,
            // into a null result, which onPostExecute answers with the cached stats.
            Log.e(TAG, "Problem fetching load stats ", e);
            output = null;
        }
        return output;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the download, so the screen shows the last cached values at
        // once while the progress overlay fades in.
        PrivaBex stats = loadCachedStats();
        bindStats(stats);
        fadeTo(0.0f, 1.0f, View.VISIBLE);
    }

    protected void showStats(PrivaBex stats) {
        fadeTo(1.0f, 0f, View.GONE);
        if (stats == null) {
            // A failed fetch leaves the cache as it was, so this rebinds the same values
            // onPreExecute already showed.
            stats = loadCachedStats();
        }
        bindStats(stats);
    }

    @Override
    protected void onPostExecute(PrivaBex stats) {
        showStats(stats);
    }
}
