/*
 * Immutable StoredEvent that pairs a sequence number with a non-null delivery context and event.
 * Equality, hashing and the string form all use these three values, so two records with equal
 * values match even if they are different objects.
 */
package app.persistence;

import app.transport.DeliveryContext;
import app.transport.TransportEvent;

final class PersistedEventRecord extends StoredEvent {

    private final long sequenceNum;
    private final DeliveryContext transportContext;
    private final TransportEvent event;

    /**
     * sequenceNum is a primitive and needs no check; the context and the event are rejected if
     * null, which lets equals and hashCode call them without guarding.
     */
    PersistedEventRecord(long sequenceNum, DeliveryContext transportContext, TransportEvent event) {
        this.sequenceNum = sequenceNum;
        if (transportContext == null) {
            throw new NullPointerException("Null transportContext");
        }
        this.transportContext = transportContext;
        if (event == null) {
            throw new NullPointerException("Null event");
        }
        this.event = event;
    }

    @Override
    public TransportEvent getEvent() {
        return this.event;
    }

    @Override
    public long getSequenceNum() {
        return sequenceNum;
    }

    @Override
    public DeliveryContext getTransportContext() {
        return transportContext;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Compares through the StoredEvent getters, so a record can equal any StoredEvent
        // implementation that reports the same three values.
        if (object instanceof StoredEvent) {
            StoredEvent that = (StoredEvent) object;
            return (sequenceNum == that.getSequenceNum()
                    && transportContext.equals(that.getTransportContext())
                    && event.equals(that.getEvent()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the long by XORing its high half into its low half, so high bits still count: 2^32
        // gives 2^32 ^ 1, which truncates to 1. The result is then mixed with the context and
        // event hashes, multiplying by 1000003 between steps. For sequenceNum 5 the folded value
        // is 5, and 5 ^ 1000003 is 1000006 before the first multiplication.
        long sequenceNum = this.sequenceNum;
        return (((((int) (sequenceNum ^ (sequenceNum >>> 32))) ^ 1000003) * 1000003)
                ^ transportContext.hashCode())
                * 1000003
                ^ event.hashCode();
    }

    @Override
    public String toString() {
        // The sequence number is printed under the label "id", for example PersistedEvent{id=5,
        // transportContext=..., event=...}.
        return "PersistedEvent{"
                + "id="
                + sequenceNum
                + ", "
                + "transportContext="
                + transportContext
                + ", "
                + "event="
                + event
                + "}";
    }
}
