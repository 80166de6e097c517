package vellavia.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LruMap extends LinkedHashMap {

    private final int maxEntries;

    public LruMap(int maxEntries) {
        // Passing true selects access order, so get moves an entry to the most recent end.
        super(maxEntries + 1, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    /**
     * Returns <tt>true</tt> if this <code>LruMap</code> has more entries than
     * the maximum specified when it was created.
     *
     * <p>This method <em>does not</em> modify the underlying <code>Map</code>;
     * it relies on the implementation of <code>LinkedHashMap</code> to do that.
     *
     * @param eldest the eldest <code>Entry</code>; not used, since only the
     *              size of the map matters
     * @return <tt>true</tt> if the eldest entry should be removed
     * @see java.util.LinkedHashMap#removeEldestEntry(Map.Entry)
     */
    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest) {
        // Only the size counts: the single insert that goes over the limit drops the eldest entry.
        return size() > maxEntries;
    }
}
