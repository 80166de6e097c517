/*
 * Holds one global WeakHashMap; an entry drops out once nothing else strongly references its key.
 */
package app.ads.model;

import java.util.WeakHashMap;

public abstract class ObjectCache
{
	public static final WeakHashMap cache = new WeakHashMap();
}
