package vellavia.cache;

/**
 * An LRU implementation of the cache.
 */
public final class LongKeyLruCache extends k7.b_2 {

    private final int maxSize;
    private i7.b_2 order;

    public LongKeyLruCache(int maxSize) {
        // Integer.MAX_VALUE is passed as the no-value marker, so it can never be stored as a real
        // value.
        super(maxSize + 1, 0.75f, Long.MAX_VALUE, Integer.MAX_VALUE);
        this.maxSize = maxSize;
        this.order = new i7.b_2();
    }

    @Override
    public synchronized int a(long id) {
        final int e = super.a(id);
        // A miss leaves the access order unchanged.
        if (e == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        order.h(id);
        order.a(id);
        return e;
    }

    @Override
    public synchronized int w(long id, int value) {
        final int prior = super.w(id, value);
        if (prior != Integer.MAX_VALUE) {
            order.h(id);
            order.a(id);
        } else {
            // A new key that pushes size past the limit evicts the id at the front of the order.
            if (size() > maxSize) {
                final long unneeded = order.b(0);
                super.x(unneeded);
                order.g(0, 1);
            }
            order.a(id);
        }
        return prior;
    }
}
