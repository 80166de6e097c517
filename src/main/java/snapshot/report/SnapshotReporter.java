/*
 * Uploads stored battery snapshots to the report server in two steps. A PUT to /fields sends the
 * device description and the field name map and reads back a ServerState. A PUT to /snapshots then
 * sends either a time-bounded first batch or the batch following the server's last id.
 * sendPendingSnapshots drives both steps, gated by the export flag, a minimum gap between attempts
 * and an active connection. Device ids are kept in static fields and in preferences, so requests
 * from one install carry the same uuid and puuid.
 */
package snapshot.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import app.snapshot.LabeledRange;
import app.snapshot.SqliteSnapshotStore;

import com.cyveza.android.vellavia.ApplicationMain;

import app.battery.history.BatterySnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import battery.BatteryReading;

/**
 * Uploads battery snapshots together with device info to the report server while history export
 * is allowed.
 */
public class SnapshotReporter {
    /**
     * Tag for the error log written when the snapshot upload fails.
     */
    private static final String logTag = "a";
    /**
     * Cached in memory after the first buildDeviceInfo call; null means the value has not yet been
     * loaded from preferences.
     */
    public static String uuid = null;
    public static String puuid = null;

    /**
     * Time of the last attempt that found a connection, in milliseconds. The initial 0 lets the
     * first call pass the gap check, and because the value lives only in memory, a new process may
     * upload at once.
     */
    private static long lastUploadTime = 0;
    /**
     * Read once when the class loads and defaults to true. setHistoryExportAllowed changes only
     * this in-memory copy, not the stored preference.
     */
    private static boolean historyExportAllowed =
            ApplicationMain.getInstance().getPreferences().getBoolean("ALLOW_HISTORY_EXPORT", true);

    /**
     * Maps a LabeledRange to the detail format: start is the snapshot id, end is the field id and
     * name is the value.
     */
    private static JSONObject snapshotFieldToJson(LabeledRange snapshotField) {
        JSONObject json = new JSONObject();

        try {
            json.put("snapshot_id", snapshotField.start);
            json.put("snapshot_field_id", snapshotField.end);
            json.put("value", snapshotField.name);
        } catch (JSONException e) {
            // A failed put is only printed, so a partly filled object is still returned.
            e.printStackTrace();
        }

        return json;
    }

    private static JSONObject snapshotToJson(BatterySnapshot snapshot) {
        JSONObject json = new JSONObject();

        try {
            json.put("_id", snapshot.getId());
            json.put("created_date", snapshot.getTimestamp());
            json.put("elapsedTime", snapshot.getElapsedTime());
            json.put("upTime", snapshot.getUpTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Reads the whole body line by line, appending a newline after each, and closes the stream in
     * every case. A read error returns the text read so far.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder response = new StringBuilder();

        try {
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return response.toString();
    }

    public static boolean isHistoryExportAllowed() {
        return historyExportAllowed;
    }

    /**
     * Sends snapshots the server does not have yet, at most once per upload gap and only while
     * connected.
     */
    public static void sendPendingSnapshots() {
        // Checked first, so a disabled export makes no network or database calls.
        if (!isHistoryExportAllowed()) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // With the five-minute gap, a call made four minutes after the last attempt returns at
        // once.
        if (currentTime - lastUploadTime < Conf.MIN_UPLOAD_GAP_MS) {
            return;
        }

        ConnectivityManager mgr =
                (ConnectivityManager) ApplicationMain.getInstance()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which takes the return
        // branch below.
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            // The timestamp is set once a connection is seen and before any request, so a failed
            // upload still blocks further attempts for the whole gap.
            lastUploadTime = System.currentTimeMillis();
        } else {
            return;
        }

        // The batch size counts snapshot ids, not bytes: 2000 on most networks and 10000 on Wi-Fi
        // or Ethernet.
        int batchSize = 2000;
        int networkType = networkInfo.getType();

        // NOTE: On Wi-Fi or Ethernet, we send bigger amount of data:
        if (networkType == ConnectivityManager.TYPE_WIFI
                || networkType == ConnectivityManager.TYPE_ETHERNET) {
            batchSize = 10000;
        }

        // Fetch server state:
        SnapshotReporter reportHandler = new SnapshotReporter();
        // Null on any failure, in which case nothing is sent this round.
        ServerState serverState = fetchServerState(reportHandler);

        if (serverState != null) {
            // A reply with no last_snapshot_id also yields -1 and so takes this branch.
            if (serverState.lastSnapshotId == -1) {
                // Send full history:
                sendFullHistory(reportHandler, batchSize, serverState.maxKeepDurationMs,
                        serverState.sharesState);
            } else {
                BatteryReading latest = SqliteSnapshotStore.getInstance().getLatestSnapshot();
                // Sends only when local data is newer than what the server holds. An empty store
                // sends nothing.
                if (latest != null && serverState.lastSnapshotId < latest.getId()) {
                    // Send newly emerged snapshots:
                    sendNewSnapshots(reportHandler, serverState.lastSnapshotId, batchSize,
                            serverState.sharesState);
                }
            }
        }
    }

    public static void setHistoryExportAllowed(boolean enabled) {
        SnapshotReporter.historyExportAllowed = enabled;
    }

    /**
     * Sends the field names to the server and reads back its upload state.
     *
     * @return the server state, or {@code null} on failure
     */
    private static ServerState fetchServerState(SnapshotReporter reportHandler) {
        // new request to the server:
        HttpURLConnection urlConnection = null;

        try {
            JSONObject jsonObject = new JSONObject();
            // The device description is nested as an object under device_id.
            jsonObject.put("device_id", reportHandler.buildDeviceInfo());

            JSONArray fields = new JSONArray();
            SparseArray<String> fieldNames = SqliteSnapshotStore.getFieldNameMap();

            // Each entry becomes an object holding fieldName and fieldId. Here accumulate acts
            // like put, because each key is set only once.
            for (int i = 0, l = fieldNames.size(); i < l; i++) {
                int key = fieldNames.keyAt(i);
                String value = fieldNames.get(key);

                JSONObject json = new JSONObject();
                json.accumulate("fieldName", value);
                json.accumulate("fieldId", key);

                fields.put(json);
            }

            jsonObject.put("values", fields);

            String serverAddress = "/fields";
            URL url = ServerUrls.url("https", Conf.SERVER_DOMAIN_NAME, serverAddress);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Allows 5 s to connect and 10 s to read. A timeout surfaces as an IOException, and
            // the method then returns null.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8;");
            String payload = jsonObject.toString();

            OutputStream os = urlConnection.getOutputStream();
            os.write(payload.getBytes());
            os.flush();
            os.close();

            // Opening the input stream sends the request. An HTTP error status throws IOException
            // at this point.
            String responseBody =
                    readStream(new BufferedInputStream(urlConnection.getInputStream()));

            JSONTokener jsonTokener = new JSONTokener(responseBody);
            JSONObject jsonObj = new JSONObject(jsonTokener);

            // NOTE: -1 should be value which tells that we need to send whole history.
            int latestSnapshotId = jsonObj.optInt("last_snapshot_id", -1);

            // A missing or non-numeric key falls back to -1, -1 or false.
            long maxKeepDurationMs = jsonObj.optLong("max_keep_duration_ms", -1);
            boolean sharesState = jsonObj.optBoolean("shares_state", false);

            return new ServerState(latestSnapshotId, maxKeepDurationMs, sharesState);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs on both success and failure.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    private static void sendFullHistory(SnapshotReporter reportHandler, int batchSize,
                                        long maxKeepDurationMs, boolean sharesState) {
        long lowerTimeBound = 0;

        // Only entries inside the retention window are sent. For example, a max_keep_duration_ms
        // of 86400000 sets the bound to now minus one day.
        if (maxKeepDurationMs != -1) {
            lowerTimeBound = System.currentTimeMillis() - maxKeepDurationMs;
        } else {
            lowerTimeBound = System.currentTimeMillis() - Conf.DEFAULT_SERVER_MAX_KEEP_DURATION_MS;
        }

        // The id returned for the bound starts the batch. For example, a start of 500 with a batch
        // of 2000 passes 500 and 2499 to the store.
        int latestSnapshotId =
                ApplicationMain.getBatteryStatus().getFirstIdSince(lowerTimeBound);
        int endSnapshotId = latestSnapshotId + batchSize - 1;
        BatterySnapshot[] snapshots =
                SqliteSnapshotStore.getSnapshotRoots(latestSnapshotId, endSnapshotId);
        LabeledRange[] snapshotFields =
                SqliteSnapshotStore.getSnapshotDetails(latestSnapshotId, endSnapshotId);

        sendSnapshots(reportHandler, snapshots, snapshotFields, sharesState);
    }

    private static void sendNewSnapshots(SnapshotReporter reportHandler, int latestSnapshotId,
                                         int batchSize, boolean sharesState) {
        // Starts just after the server's last id. For example, a last id of 1200 with a batch of
        // 2000 asks for 1201 to 3200.
        int startSnapshotId = latestSnapshotId + 1;
        int endSnapshotId = latestSnapshotId + batchSize;
        BatterySnapshot[] snapshots = SqliteSnapshotStore.getSnapshotRoots(startSnapshotId, endSnapshotId);
        LabeledRange[] snapshotFields =
                SqliteSnapshotStore.getSnapshotDetails(startSnapshotId, endSnapshotId);

        sendSnapshots(reportHandler, snapshots, snapshotFields, sharesState);
    }

    /**
     * Sends the given snapshots and their field values to the server.
     */
    private static void sendSnapshots(SnapshotReporter reportHandler,
                                      BatterySnapshot[] snapshots, LabeledRange[] snapshotFields, boolean sharesState) {
        JSONArray snapshotArray = new JSONArray();

        for (BatterySnapshot snapshot : snapshots) {
            JSONObject jsonObject = snapshotToJson(snapshot);
            snapshotArray.put(jsonObject);
        }

        JSONArray snapshotFieldArray = new JSONArray();

        for (LabeledRange snapshotField : snapshotFields) {
            // Looked up on every iteration. When the store has no location field, no detail is
            // skipped.
            Integer locationId =
                    (Integer) SqliteSnapshotStore.getFieldIdMap().get("location");

            if (snapshotField != null && locationId != null && locationId == snapshotField.end) {
                // Location values are not reported.
                continue;
            }

            JSONObject jsonObject = snapshotFieldToJson(snapshotField);
            snapshotFieldArray.put(jsonObject);
        }

        // Stays -1 unless the server shares state. A zero or negative remaining time is left out
        // of the payload.
        long remainingTimeMs = -1;

        if (sharesState) {
            remainingTimeMs =
                    ApplicationMain.getInstance().getLevelHistory().getTimeRemaining();
        }

        boolean shouldSendRemainingTime = remainingTimeMs > 0l;

        JSONObject jsonObject = new JSONObject();

        // A failed put is only printed, so the upload still runs with whatever fields were set.
        try {
            jsonObject.put("device_id", reportHandler.buildDeviceInfo());
            jsonObject.put("values", snapshotArray);
            jsonObject.put("details", snapshotFieldArray);

            if (shouldSendRemainingTime) {
                jsonObject.put("remaining_time", remainingTimeMs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // new request to the server:
        try {
            String serverAddress = "/snapshots";
            URL url = ServerUrls.url("https", Conf.SERVER_DOMAIN_NAME, serverAddress);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(5000);
            // The read timeout is 20 s here, compared with 10 s for the fields request.
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8;");
            String payload = jsonObject.toString();
            OutputStream os = urlConnection.getOutputStream();
            os.write(payload.getBytes());
            os.flush();
            os.close();

            // The reply body is read and discarded. Reading it waits for the server and turns an
            // error status into an exception.
            readStream(new BufferedInputStream(urlConnection.getInputStream()));

            urlConnection.disconnect();
        } catch (Exception e) {
            // Any failure, including an error status, is only logged. No new attempt is made until
            // the upload gap has passed.
            Log.e(logTag, "Problem while putting snapshots in toward server.", e);
        }
    }

    /**
     * Builds the device description sent with every request, creating the stored ids on first use.
     */
    public JSONObject buildDeviceInfo() {
        // Loads the id from preferences once, and generates and stores a random UUID only if none
        // was saved. apply writes to disk asynchronously, but the id is already cached in memory.
        if (uuid == null) {
            SharedPreferences settings =
                    ApplicationMain.getInstance().getPreferences();
            uuid = settings.getString("UUID", null);

            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                settings.edit().putString("UUID", uuid).apply();
            }
        }

        // puuid follows the same load-or-create steps under its own key, independently of uuid.
        if (puuid == null) {
            SharedPreferences settings =
                    ApplicationMain.getInstance().getPreferences();
            puuid = settings.getString("PUUID", null);

            if (puuid == null) {
                puuid = UUID.randomUUID().toString();
                settings.edit().putString("PUUID", puuid).apply();
            }
        }

        JSONObject deviceInfo = new JSONObject();

        try {
            deviceInfo.put("uuid", uuid);
            deviceInfo.put("puuid", puuid);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("display", Build.DISPLAY);
            deviceInfo.put("host", Build.HOST);
            deviceInfo.put("id", Build.ID);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("product", Build.PRODUCT);
            // Fixed values written into every payload rather than read from the installed package.
            deviceInfo.put("version_code", 203070300);
            deviceInfo.put("version_name", "3.7.3-a-release");
            deviceInfo.put("sdk_int", Build.VERSION.SDK_INT);
            deviceInfo.put("time_zone_id",
                    ApplicationMain.getInstance().getTimeZoneId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * MIN_UPLOAD_GAP_MS is 5 * 60 * 1000 = 300000 ms. The 90-day default uses a long literal
     * because its 7776000000 ms would overflow int arithmetic.
     */
    private static class Conf {
        private static final String SERVER_DOMAIN_NAME = "telemetry.example";
        private static final long MIN_UPLOAD_GAP_MS = 5 * 60 * 1000;

        // NOTE: If the server does not say how long it keeps data, 90 days are sent:
        private static final long DEFAULT_SERVER_MAX_KEEP_DURATION_MS = 90 * 24 * 60 * 60 * 1000l;
    }
}
