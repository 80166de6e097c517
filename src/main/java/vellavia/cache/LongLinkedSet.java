package vellavia.cache;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.NoSuchElementException;

/**
 * Doubly-linked chain of long values kept in insertion order; duplicates are never rejected, so
 * "set" holds only by the callers' use.
 */
public class LongLinkedSet implements Externalizable {

    /*
     * A node of the doubly-linked chain holding one value.
     */
    static class Node {
        Node prev;
        Node next;
        long value;

        Node(long value) {
            this.value = value;
        }

        public Node getNext() {
            return this.next;
        }

        public Node getPrev() {
            return this.prev;
        }

        public long getValue() {
            return this.value;
        }

        public void setNext(final Node next) {
            this.next = next;
        }

        public void setPrev(final Node prev) {
            this.prev = prev;
        }

    }

    long tag;
    /*
     * The total count of nodes in the chain.
     */
    int count;
    /*
     * The reference to the first/root node in the chain.
     */
    Node head = null;

    /*
     * The reference to the last/leaf node in the chain.
     */
    Node tail = null;

    static boolean isNotNull(final Object object) {
        return object != null;
    }
    static boolean isNull(final Object object) {
        return object == null;
    }

    private static void unlink(final Node node) {
        // Clear the forward and backward links.
        node.setNext(null);
        node.setPrev(null);
    }

    /**
     * Appends the value at the tail in O(1) and always reports true, even for a value already
     * present.
     */
    public boolean append(long value) {
        final Node node = new Node(value);
        if (isNull(head)) {
            head = node;
            tail = node;
        } else {
            // Link after the tail.
            node.setPrev(tail);
            tail.setNext(node);
            tail = node;
        }
        count++;
        return true;
    }

    /**
     * Same append as append, but returns the new node so a caller can later move it with
     * moveToTail without searching.
     */
    public Node appendNode(long value) {
        final Node node = new Node(value);
        if (isNull(head)) {
            head = node;
            tail = node;
        } else {
            // Link after the tail.
            node.setPrev(tail);
            tail.setNext(node);
            tail = node;
        }
        count++;
        return node;
    }

    /*
     * Access to the first/root node
     */
    public Node getHead() {
        return this.head;
    }

    /**
     * Move the specified node after the tail node.
     *
     * @param node The node to move.
     */
    void moveToTail(final Node node) {
        final Node prev = node.getPrev();
        final Node next = node.getNext();
        if (isNotNull(prev)) {
            prev.setNext(next);
        } else {
            this.head = next;
        }
        if (isNotNull(next)) {
            next.setPrev(prev);
        } else {
            tail = prev;
        }
        // Head becomes null only when the node was the sole element, so it is relinked as both
        // ends.
        if (isNull(this.head)) {
            // The node was the only element of the chain.
            unlink(node);
            head = node;
            tail = node;
        } else {
            // Append the node after the tail.
            node.setNext(null);
            node.setPrev(tail);
            tail.setNext(node);
            tail = node;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            final LongLinkedSet set = (LongLinkedSet) obj;
            // Tag and count are compared first so chains of different lengths fail before any
            // element walk.
            if (tag != set.tag) {
                return false;
            }
            if (count != set.count) {
                return false;
            }
            final gnu.trove.iterator.TLongIterator thisi = iterator();
            final gnu.trove.iterator.TLongIterator thati = set.iterator();
            while (thisi.hasNext()) {
                if (!thati.hasNext()) {
                    return false;
                }
                // Order matters: {1, 2} and {2, 1} are not equal.
                if (thisi.next() != thati.next()) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Hash follows equals: the tag, the count and each value in chain order.
        int hash = gnu.trove.impl.HashFunctions.hash(tag) * 31 + count;
        for (gnu.trove.iterator.TLongIterator i = iterator(); i.hasNext(); ) {
            hash = hash * 31 + gnu.trove.impl.HashFunctions.hash(i.next());
        }
        return hash;
    }

    public gnu.trove.iterator.TLongIterator iterator() {
        return new gnu.trove.iterator.TLongIterator() {
            // The iterator reads the live links and does not detect changes made while it walks.
            Node current = head;
            Node previous;

            @Override
            public boolean hasNext() {
                return isNotNull(current);
            }

            @Override
            public long next() {
                if (isNull(current)) {
                    throw new NoSuchElementException();
                }
                long value = current.value;
                previous = current;
                current = current.next;
                return value;
            }

            @Override
            public void remove() {
                if (isNull(previous)) {
                    throw new IllegalStateException();
                }
                final Node prev = previous.getPrev();
                final Node next = previous.getNext();
                if (isNotNull(prev)) {
                    prev.setNext(next);
                } else {
                    head = next;
                }
                if (isNotNull(next)) {
                    next.setPrev(prev);
                } else {
                    tail = prev;
                }
                unlink(previous);
                previous = null;
                count--;
            }
        };
    }

    /*
     * The java.io.Externalizable interface requires a public no arg constructor for any object
     * that is to be deserialized.
     */
    public LongLinkedSet() {
    }

    /*
     * Reads the form written by writeExternal: a leading byte, the tag, the element count
     * and then each element value.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // The byte is read only to keep the stream aligned with writeExternal.
        in.readByte(); // leading byte, ignored
        tag = in.readLong();
        final int count = in.readInt();
        // Values are appended, so reading into an instance that already holds values adds to them.
        for (int i = 0; i < count; i++) {
            append(in.readLong());
        }
    }

    /**
     * Size of the set.
     */
    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (gnu.trove.iterator.TLongIterator e = iterator(); e.hasNext(); ) {
            sb.append(e.next());
            if (e.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /*
     * Writes a zero byte, the tag, the element count and then each element value.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeLong(tag);
        out.writeInt(count);
        for (final gnu.trove.iterator.TLongIterator iter = iterator(); iter.hasNext(); ) {
            out.writeLong(iter.next());
        }
    }

}
