package app.pool;

import com.cyveza.android.vellavia.ApplicationMain;

/**
 * Pool of key/value entries.
 */
public final class EntryPool {

    /**
     * Head of a singly linked free list of entries; poolSize counts the entries in it.
     */
    PooledEntry freeHead;
    int poolSize;
    final Object lock = new Object();

    private static EntryPool instance;

    private EntryPool() {
        super();
    }

    public static EntryPool getInstance() {
        // 1. Initialize if necessary and register to Application's event bus.
        if(instance==null) {
            instance=new EntryPool();
            // The pool registers itself on the event bus the first time it is created.
            ApplicationMain.getInstance().getEventBus().register(instance);
        }

        // 2. Return instance.
        return instance;
    }

    /**
     * Return an entry from the pool. Allocate a new one if none is available.
     */
    public PooledEntry obtain(String newKey,int newValue) {
        // 1. Return a pooled entry if available.
        synchronized(lock) {
            // Takes the head of the free list, or falls through to allocate when the list is
            // empty.
            if(freeHead!=null) {
                poolSize--;
                PooledEntry message=freeHead;
                freeHead=message.nextFree;
                // Unlinks the entry so it no longer holds the rest of the free list.
                message.nextFree=null;
                message.key=newKey;
                message.value=newValue;
                return message;
            }
        }

        // 2. Create new instance if no one available in the pool.
        return new PooledEntry(newKey,newValue);
    }

    /**
     * Prevent finalization.
     */
    @Override
    protected void finalize() {
        // 1. Dont't call super.finalize(), this is a pool that has to stay forever.
    }

    /**
     * Pooled key/value entry.
     */
    public class PooledEntry {

        public String key;

        public int value;

        PooledEntry nextFree;

        /**
         * Basic constructor.
         */
        PooledEntry(String newKey,int newValue) {
            this.key=newKey;
            this.value=newValue;
        }

        /**
         * Put back the object to the pool to be reused.
         * If we exceeded the maximum pool size then we just let the entry be garbage collected.
         */
        public void recycle() {
            // 1. Return to pool
            synchronized(lock) {
                // At most 60 free entries are kept; beyond that a recycled entry is left to the
                // garbage collector.
                if(poolSize<EntryPool.maxPoolSize) {
                    poolSize++;
                    nextFree=freeHead;
                    // The key and value are kept until the next obtain() overwrites them, so an
                    // entry must not be used after recycle().
                    freeHead=this;
                }
            }
        }
    }

    /**
     * Maximum amount of free entries held in the pool.
     */
    public static final int maxPoolSize=60;
}
