/*
 * An LRU map from long keys to int values that evicts the oldest key once size exceeds maxSize. An
 * order list tracks recency and is updated under the instance lock. Integer.MAX_VALUE serves as
 * the value meaning "no entry".
 */
package vellavia.cache;

/**
 * An LRU implementation of the cache.
 */
public final class LongKeyLruCache extends gnu.trove.map.hash.TLongIntHashMap {

    private final int maxSize;
    private gnu.trove.list.array.TLongArrayList order;

    public LongKeyLruCache(int maxSize) {
        // The last two arguments set the no-entry key and value that the map returns on a miss.
        super(maxSize + 1, 0.75f, Long.MAX_VALUE, Integer.MAX_VALUE);
        this.maxSize = maxSize;
        this.order = new gnu.trove.list.array.TLongArrayList();
    }

    @Override
    public synchronized int get(long id) {
        final int e = super.get(id);
        // A miss returns the no-entry value and leaves order untouched.
        if (e == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        order.remove(id);
        order.add(id);
        return e;
    }

    @Override
    public synchronized int put(long id, int value) {
        final int prior = super.put(id, value);
        if (prior != Integer.MAX_VALUE) {
            order.remove(id);
            order.add(id);
        } else {
            // A new key pushes the size over maxSize, so the head of order, the least recent key,
            // is removed.
            if (size() > maxSize) {
                final long unneeded = order.get(0);
                super.remove(unneeded);
                order.remove(0, 1);
            }
            order.add(id);
        }
        return prior;
    }

    @Override
    public synchronized int remove(long id) {
        order.remove(id);
        return super.remove(id);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        order.clear();
    }
}
