/*
 * An empty class with no fields or methods, carrying no data.
 */
package vellavia.cache;

public class LowMemoryEvent {
}
