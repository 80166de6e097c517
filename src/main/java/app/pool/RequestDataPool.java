package app.pool;

import com.cyveza.android.vellavia.ApplicationMain;

import app.battery.history.BatterySnapshot;

import vellavia.cache.Validator;
import vellavia.cache.StringResultListener;

/**
 * Pool to handle allocation of request details.
 */
public class RequestDataPool {

    /**
     * Free list of request details, capped by the same limit as EntryPool.
     */
    RequestDetailData freeHead;
    int poolSize;
    final Object lock = new Object();

    private static RequestDataPool instance;

    private RequestDataPool() {
        super();
    }

    public static RequestDataPool getInstance() {
        // 1. Initialize if necessary and register to Application's event bus.
        if(instance==null) {
            instance=new RequestDataPool();
            ApplicationMain.getInstance().getEventBus().register(instance);
        }

        // 2. Return instance.
        return instance;
    }

    /**
     * Return a request detail from the pool. Allocate a new one if none is available.
     */
    public RequestDetailData obtain(EntryPool.PooledEntry newRequest,int newFieldId,Validator newChecker,StringResultListener newUpdater,BatterySnapshot newSnapshot) {
        // 1. Return a pooled object if available.
        synchronized(lock) {
            // A reused object has every field overwritten, so stale references from its last use
            // do not leak out.
            if(freeHead!=null) {
                poolSize--;
                RequestDetailData message=freeHead;
                freeHead=message.nextFree;
                message.nextFree=null;
                message.fieldId=newFieldId;
                message.checker=newChecker;
                message.updater=newUpdater;
                message.request=newRequest;
                message.snapshot=newSnapshot;
                message.initialize();
                return message;
            }
        }

        // 2. Create new instance if no one available in the pool.
        RequestDetailData message= new RequestDetailData(newRequest,newFieldId,newChecker,newUpdater,newSnapshot);
        // New and reused objects both go through initialize(), so setup placed there covers both
        // paths.
        message.initialize();
        return message;
    }

    /**
     * Prevent finalization.
     */
    @Override
    protected void finalize() {
        // 1. Dont't call super.finalize(), this is a pool that has to stay forever.
    }

    /**
     * Entry that keeps its information
     */
    public class RequestDetailData {

        public int fieldId;

        public Validator checker;

        public StringResultListener updater;

        public EntryPool.PooledEntry request;

        public BatterySnapshot snapshot;

        RequestDetailData nextFree;

        /**
         * Basic constructor.
         */
        RequestDetailData(EntryPool.PooledEntry requestEntry,int fieldId,Validator checker,StringResultListener updater,BatterySnapshot snapshot) {
            this.fieldId=fieldId;
            this.checker=checker;
            this.updater=updater;
            this.request=requestEntry;
            this.snapshot=snapshot;
        }

        /**
         * Initialize a pooled object.
         */
        void initialize() {

        }

        /**
         * Put back the object to the pool to be reused.
         * If we exceeded the maximum pool size then we just let the object be garbage collected.
         */
        public void recycle() {
            // 1. Return to pool
            synchronized(lock) {
                // The limit is EntryPool.maxPoolSize, 60, shared with the entry pool.
                if(poolSize<EntryPool.maxPoolSize) {
                    poolSize++;
                    nextFree=freeHead;
                    freeHead=this;

                    // References are cleared only when the object goes back into the pool; an
                    // object over the limit keeps them until it is collected.
                    this.checker=null;
                    this.updater=null;
                    if(this.request!=null) {
                        // Recycling a detail also recycles its entry, so callers must not recycle
                        // that entry a second time.
                        this.request.recycle();
                        this.request=null;
                    }
                    this.snapshot=null;
                    this.updater=null;
                }
            }
        }

        @Override
        public String toString() {
            // The output includes the next free link, so a pooled object prints part of the free
            // list.
            return "RequestSnapshotDetailData ["+
                "_fieldId="+fieldId+", "+
                    "_checker="+checker+", "+
                    "_updater="+updater+", "+
                    "_request="+request+", "+
                    "_snapshot="+snapshot+", "+
                    "_next="+nextFree+"]";
        }
    }
}
