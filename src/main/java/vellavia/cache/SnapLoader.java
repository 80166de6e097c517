/*
 * Loads battery snapshots and single field values on two background HandlerThreads, caching them
 * in two 512-entry LRU caches. requestLoad posts a what=0 message. If the consumer validates the
 * id, the worker checks diskCache, then memoryCache, then the store, and delivers the result.
 * scheduleFill posts one what=1 message per field name, then a LAST_FIELD marker that moves the
 * snapshot from memoryCache to diskCache. getCached then takes it out of diskCache.
 */
package vellavia.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.cyveza.android.vellavia.ApplicationMain;

import app.battery.history.BatterySnapshot;
import app.pool.EntryPool;
import app.pool.RequestDataPool;
import app.snapshot.DatabaseTasks;
import app.snapshot.SnapshotStore;

import java.util.Map;
import java.util.Set;

public final class SnapLoader implements Handler.Callback {

    private static SnapLoader instance;

    // Moves a snapshot whose fields have all been requested from memoryCache to diskCache.
    private void promote(int id) {
        // A snapshot already in diskCache is simply dropped from memoryCache; otherwise it is
        // moved across, and nothing happens if memoryCache lacks it.
        if (diskCache.containsKey(id)) {
            memoryCache.remove(id);
        } else {
            final BatterySnapshot snapshot = (BatterySnapshot) memoryCache.remove(id);
            if (snapshot != null) {
                diskCache.put(id, snapshot);
            }
        }
    }

    public static SnapLoader getInstance() {
        // The single instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new SnapLoader();
        }
        return instance;
    }

    final SnapshotStore settings = ApplicationMain.getBatteryStatus();
    /**
     * memoryCache holds snapshots still being loaded or filled, and diskCache holds those whose
     * field requests have all been handled.
     */
    final IntKeyLruCache memoryCache = new IntKeyLruCache(512);
    final IntKeyLruCache diskCache = new IntKeyLruCache(512);

    final HandlerThread workerThread;
    final Handler workerHandler;

    final HandlerThread decodeThread;
    final Handler decodeHandler;

    private SnapLoader() {
        workerThread = new HandlerThread("bs_sc", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
        // Android priorities grow weaker as the number rises, so decoding runs slightly below the
        // worker thread. Both handlers dispatch to handleMessage.
        decodeThread = new HandlerThread("bs_scd", Process.THREAD_PRIORITY_BACKGROUND + 1);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), this);

        ApplicationMain.getInstance().getEventBus().register(this);
    }

    public BatterySnapshot getCached(int rowId) {
        // Removing means a second call for the same id returns null until the snapshot is promoted
        // again.
        return (BatterySnapshot) diskCache.remove(rowId);
    }

    public void scheduleFill(BatterySnapshot reading, StringResultListener consumer, Validator validator) {
        ApplicationMain.onThreadStart(decodeThread);
        final int id = reading.getId();
        int count = 0;
        // Each map entry gives a field name and an Integer field id. Delays grow by 30 ms per
        // message, so three fields post at 30, 60 and 90 ms.
        for (Map.Entry entry : (Set<Map.Entry>) settings.getFieldNames().entrySet()) {
            EntryPool.PooledEntry keyId = EntryPool.getInstance().obtain((String) entry.getKey(), id);
            RequestDataPool.RequestDetailData details = RequestDataPool.getInstance().obtain(keyId, (Integer) entry.getValue(), validator, consumer, reading);
            final Message msg = decodeHandler.obtainMessage(1, details);
            decodeHandler.sendMessageDelayed(msg, count += 30);
        }
        // The marker posts 30 ms after the last field, e.g. at 120 ms for three fields, so on this
        // looper it runs after them.
        EntryPool.PooledEntry keyId = EntryPool.getInstance().obtain("LAST_FIELD", id);
        RequestDataPool.RequestDetailData details = RequestDataPool.getInstance().obtain(keyId, -1, validator, consumer, reading);
        final Message msg = decodeHandler.obtainMessage(1, details);
        decodeHandler.sendMessageDelayed(msg, count += 30);
    }

    public void requestLoad(int id, ResultSink consumer) {
        ApplicationMain.onThreadStart(workerThread);
        // arg1 carries the snapshot id and obj carries the consumer; arg2 is unused.
        final Message msg = workerHandler.obtainMessage(0,id, 0, consumer);
        workerHandler.sendMessage(msg);
    }

    /**
     * Callback for Handler
     * @param msg A {@link Message Message} object
     * @return True if no further handling is desired
     */
    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case 0:
                // Load the entire battery snapshot.
                final ResultSink consumer = (ResultSink) msg.obj;
                final int id = msg.arg1;
                // Only VALID continues; any other result ends the message without a deliver call.
                final Validator.ValidationResult result = consumer.validate(id);
                switch (result) {
                    case VALID:
                        BatterySnapshot reading = (BatterySnapshot) diskCache.get(id);
                        if (reading == null) {
                            reading = (BatterySnapshot) memoryCache.get(id);
                            if (reading == null) {
                                // Only a valid store response is cached and delivered; otherwise
                                // reading stays null and nothing is delivered.
                                DatabaseTasks.TaskResponse status = settings.loadValidatedField(id, consumer);
                                if (status.isValid) {
                                    reading = (BatterySnapshot) status.result;
                                    memoryCache.put(id, reading);
                                }
                            }
                        }
                        if (reading != null) {
                            consumer.deliver(reading);
                        }
                }
                break;
            case 1:
                // Load a single field value.
                final RequestDataPool.RequestDetailData details = (RequestDataPool.RequestDetailData) msg.obj;
                BatterySnapshot snapshot = details.snapshot;
                final int fieldId = snapshot.getId();
                final String fieldKey = details.request.key;
                // The marker carries no field, so it only promotes the snapshot.
                if (fieldKey == "LAST_FIELD") {
                    promote(fieldId);
                } else {
                    // diskCache is checked first, and this get also refreshes the entry's recency.
                    snapshot = (BatterySnapshot) diskCache.get(fieldId);
                    if (snapshot != null) {
                        // Fully requested snapshots take priority
                        final String value = snapshot.getProperty(fieldKey);
                        details.updater.onFieldLoaded(fieldId, fieldKey, value);
                    } else {
                        snapshot = details.snapshot;
                        BatterySnapshot temp = (BatterySnapshot) memoryCache.get(fieldId);
                        // On a miss, the caller's snapshot is cached so that later field loads
                        // fill the same object; on a hit, the cached object is used instead.
                        if (temp == null) {
                            memoryCache.put(fieldId, snapshot);
                        } else {
                            snapshot = temp;
                        }
                        String value = snapshot.getProperty(fieldKey);
                        if (value != null) {
                            details.updater.onFieldLoaded(fieldId, fieldKey, value);
                        } else {
                            // A value found in the store is also written into the snapshot, so
                            // later requests for this field skip the store. A null or invalid
                            // response produces no callback.
                            final DatabaseTasks.TaskResponse status = settings.loadValidatedValue(details.fieldId, fieldKey, fieldId, details.checker);
                            if (status != null && status.isValid) {
                                value = (String) status.result;
                                snapshot.putProperty(fieldKey, value);
                                details.updater.onFieldLoaded(fieldId, fieldKey, value);
                            }
                        }
                    }
                }
                // Every what=1 message, the marker included, returns its details to the pool here,
                // so they must not be used afterwards.
                details.recycle();
                break;
        }
        // Returns true for every message, including unknown what codes.
        return true;
    }

}
