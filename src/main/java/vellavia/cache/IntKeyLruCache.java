/*
 * An int-keyed map that evicts its least recently used key once it holds more than maxSize
 * entries. The order list keeps keys from oldest to newest, and get, put and remove update it
 * under the instance lock. peek reads a value without changing that order.
 */
package vellavia.cache;

/**
 * An LRU implementation of the cache.
 */
public final class IntKeyLruCache extends gnu.trove.map.hash.TIntObjectHashMap {

    private final int maxSize;
    private gnu.trove.list.array.TIntArrayList order;

    public IntKeyLruCache(int maxSize) {
        // One slot above maxSize, because the map briefly holds maxSize + 1 entries before
        // eviction.
        super(maxSize + 1, 0.75f);
        this.maxSize = maxSize;
        this.order = new gnu.trove.list.array.TIntArrayList();
    }

    @Override
    public synchronized Object get(int id) {
        Object e = super.get(id);
        if (e == null) {
            return null;
        }
        order.remove(id);
        order.add(id);
        return e;
    }

    @Override
    public synchronized void clear() {
        this.order.clear();
        super.clear();
    }

    @Override
    public synchronized Object put(int id, Object value) {
        Object prior = super.put(id, value);
        if (prior != null) {
            order.remove(id);
            order.add(id);
        } else {
            // With maxSize 2, putting keys 1, 2 and then 3 gives size 3, so key 1 at the head of
            // order is evicted.
            if (size() > maxSize) {
                final int unneeded = order.get(0);
                super.remove(unneeded);
                order.remove(0, 1);
            }
            order.add(id);
        }
        return prior;
    }

    @Override
    public synchronized Object remove(int id) {
        order.remove(id);
        return super.remove(id);
    }

    /**
     * Returns the value without updating the access order.
     */
    public synchronized Object peek(int id) {
        return super.get(id);
    }
}
