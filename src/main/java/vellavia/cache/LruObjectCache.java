package vellavia.cache;

/**
 * Least recently used cache implementation.
 */
public final class LruObjectCache {

    static class Entry {
        Object value;
        LongLinkedSet.Node node;

        public Entry(final Object value, final LongLinkedSet.Node node) {
            this.value = value;
            this.node = node;
        }
    }

    private final gnu.trove.map.hash.TLongObjectHashMap map;
    private final int capacity;
    private final LongLinkedSet list;

    /**
     * The node chain holds keys in use order, with the head being the least recently used.
     */
    public LruObjectCache(final int capacity) {
        this.map = new gnu.trove.map.hash.TLongObjectHashMap(capacity + 1, 0.75f);
        this.capacity = capacity;
        this.list = new LongLinkedSet();
    }

    /***
     * Get an entity from the cache
     */
    public synchronized Object get(long id) {
        final Entry entry = (Entry) map.get(id);
        if (entry != null) {
            list.moveToTail(entry.node);
            return entry.value;
        }
        return null;
    }

    /**
     * Put an element into the cache using the specified key.  If the value is already present,
     * we simply move it to the end of the queue.  If it is not present and we have enough
     * slots to keep it, we create a node, attach it to the end of the queue and make the map
     * value point at it.  If we are at capacity we take the node from the head of the queue,
     * remap its key and value, make it the tail and delete the original map entry.
     * @param id The map key
     * @param value
     */
    public void put(long id, Object value) {
        // See if it is present.
        final Entry entry = (Entry) map.get(id);
        if (entry != null) {
            // It's present, just move it to the end of the queue.
            list.moveToTail(entry.node);
            return;
        }
        // It's not present.
        if (map.size() == capacity) {
            // Map full, so reuse a node.
            final LongLinkedSet.Node node = list.getHead();
            // The old mapping has to be removed before its node key is overwritten, or the evicted
            // key would stay.
            final Entry recycle = (Entry) map.remove(node.value);
            map.put(id, recycle);
            recycle.value = value;
            recycle.node = node;
            list.moveToTail(node);
            // The key is updated after the move; e relinks the node without reading its value.
            node.value = id;
        } else {
            // Less than capacity, create a new node.
            final LongLinkedSet.Node node = list.appendNode(id);
            map.put(id, new Entry(value, node));
        }
    }

}
