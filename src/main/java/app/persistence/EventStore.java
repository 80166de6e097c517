/*
 * Closeable storage contract keyed by DeliveryContext: persisting a TransportEvent yields a
 * StoredEvent, and other methods load, count, mark sent or delete groups of records and track a
 * per-context next call time.
 */
package app.persistence;

import app.transport.DeliveryContext;
import app.transport.TransportEvent;

import java.io.Closeable;

public interface EventStore extends Closeable {

    Iterable loadAll();

    Iterable loadEventsFor(DeliveryContext transportContext);

    boolean hasPendingEvents(DeliveryContext transportContext);

    long getNextCallTime(DeliveryContext transportContext);

    void markSent(Iterable records);

    void recordNextCallTime(DeliveryContext transportContext, long nextCallTime);

    /**
     * Returns the stored form of the event.
     */
    StoredEvent persist(DeliveryContext transportContext, TransportEvent event);

    int count();

    void deleteEvents(Iterable eventList);
}
