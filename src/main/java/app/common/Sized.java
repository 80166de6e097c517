/*
 * Single-method interface exposing an element count to code that needs only the size.
 */
package app.common;

/**
 * Something that knows how many elements it holds.
 */
public interface Sized {
	int size();
}
