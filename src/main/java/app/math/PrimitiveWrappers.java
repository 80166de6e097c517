package app.math;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static utility methods pertaining to primitive types and their corresponding
 * wrapper types.
 */
public abstract class PrimitiveWrappers {

	/** A map from primitive types to their corresponding wrapper types. */
	private static final Map<Class<?>, Class<?>> primitiveToWrapper;
	/** A map from wrapper types to their corresponding primitive types. */
	private static final Map<Class<?>, Class<?>> wrapperToPrimitive;
	static {
		// The maps are filled once here and then exposed read-only. The nine pairs, including
		// void, fit the initial capacity of 16 without a resize.
		Map<Class<?>, Class<?>> primToWrap = new LinkedHashMap<Class<?>, Class<?>>(
				16);
		Map<Class<?>, Class<?>> wrapToPrim = new LinkedHashMap<Class<?>, Class<?>>(
				16);
		addPair(primToWrap, wrapToPrim, Boolean.TYPE, Boolean.class);
		addPair(primToWrap, wrapToPrim, Byte.TYPE, Byte.class);
		addPair(primToWrap, wrapToPrim, Character.TYPE, Character.class);
		addPair(primToWrap, wrapToPrim, Double.TYPE, Double.class);
		addPair(primToWrap, wrapToPrim, Float.TYPE, Float.class);
		addPair(primToWrap, wrapToPrim, Integer.TYPE, Integer.class);
		addPair(primToWrap, wrapToPrim, Long.TYPE, Long.class);
		addPair(primToWrap, wrapToPrim, Short.TYPE, Short.class);
		addPair(primToWrap, wrapToPrim, Void.TYPE, Void.class);
		primitiveToWrapper = Collections.unmodifiableMap(primToWrap);
		wrapperToPrimitive = Collections.unmodifiableMap(wrapToPrim);
	}

	/**
	 * Stores each pair in both directions, so a lookup either way is a single get.
	 */
	private static void addPair(Map<Class<?>, Class<?>> forward,
			Map<Class<?>, Class<?>> backward, Class<?> key, Class<?> value) {
		forward.put(key, value);
		backward.put(value, key);
	}

	/**
	 * Returns the corresponding wrapper type of {@code type} if it is a
	 * primitive type; otherwise returns {@code type} itself. Idempotent.
	 * 
	 * <pre>
	 *     unwrap(Double.class) = Double.class
	 *     unwrap(double.class) = Double.class
	 *     unwrap(Void.class)   = Void.class
	 * </pre>
	 */
	public static Class<?> unwrap(Class<?> type) {
		Preconditions.checkNotNull(type);
		// Only primitive classes are keys. Wrapper and other types miss and are returned
		// unchanged, so a second call changes nothing.
		Class<?> unwrapped = primitiveToWrapper.get(type);
		return (unwrapped == null) ? type : unwrapped;
	}
}
