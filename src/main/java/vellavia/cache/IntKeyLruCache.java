package vellavia.cache;

/**
 * An LRU implementation of the cache.
 */
public final class IntKeyLruCache extends k7.a_2 {

    private final int maxSize;
    private i7.a_2 order;

    public IntKeyLruCache(int maxSize) {
        // Initial capacity is one above the limit, so reaching the limit should not resize the
        // table.
        super(maxSize + 1, 0.75f);
        this.maxSize = maxSize;
        this.order = new i7.a_2();
    }

    @Override
    public synchronized Object get(int id) {
        Object e = super.get(id);
        if (e == null) {
            return null;
        }
        // Moves the id to the most-recent end of the order list on every hit.
        order.k(id);
        order.a(id);
        return e;
    }

    @Override
    public synchronized void h() {
        this.order.c();
        super.h();
    }

    @Override
    public synchronized Object x(int id, Object value) {
        Object prior = super.x(id, value);
        if (prior != null) {
            order.k(id);
            order.a(id);
        } else {
            // The insert that pushes size past maxSize evicts the id at index 0, the least
            // recently used.
            if (size() > maxSize) {
                final int unneeded = order.e(0);
                super.y(unneeded);
                order.j(0, 1);
            }
            order.a(id);
        }
        return prior;
    }

    @Override
    public synchronized Object y(int id) {
        order.k(id);
        return super.y(id);
    }

    /**
     * Returns the value without updating the access order.
     */
    public synchronized Object z(int id) {
        return super.get(id);
    }
}
