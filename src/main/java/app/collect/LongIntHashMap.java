package app.collect;

import gnu.trove.impl.hash.TLongIntHash;
import gnu.trove.impl.HashFunctions;
import gnu.trove.map.TLongIntMap;
import gnu.trove.procedure.TLongIntProcedure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An open addressed Map implementation that has a long key and an int value.
 * 
 * 
 */
public abstract class LongIntHashMap extends TLongIntHash 
		implements TLongIntMap, Externalizable {

	/** the data of the map */
	protected transient int[] values;

	/**
	 * Creates a new <code>LongIntHashMap</code> instance with the given
	 * capacity, load factor and no-entry key and value.
	 */
	public LongIntHashMap(int size, float loadFactor, long noKey, int noValue) {
		super(size, loadFactor, noKey, noValue);
	}

	/**
	 * Inserts a key/value pair into the map.
	 * 
	 * @param key
	 *            an <code>long</code> value
	 * @param value
	 *            an <code>int</code> value
	 * @return the previous value associated with <tt>key</tt>, or the constant
	 *         <tt>no_entry_value</tt> if none was found.
	 */
	private int insertAt(long key, int value, int index) {
		// A negative index means the key exists at slot -index-1, and its old value is returned. A
		// new key returns no_entry_value, which looks the same as a stored value equal to it.
		int previous = no_entry_value;
		boolean isNewMapping = true;
		if (index < 0) {
			index = -index - 1;
			previous = values[index];
			isNewMapping = false;
		}

		values[index] = value;
		if (isNewMapping) {
			postInsertHook(consumeFreeSlot);
		}

		return previous;
	}

	/**
	 * Compares this map with another map for equality of their stored entries.
	 * 
	 * @param other
	 *            an <code>TLongIntMap</code> value
	 * @return true if the maps are identical.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TLongIntMap)) {
			return false;
		}
		TLongIntMap that = (TLongIntMap) other;
		if (that.size() != this.size()) {
			return false;
		}
		int[] values = this.values;
		byte[] states = _states;
		int this_no_entry_value = getNoEntryValue();
		int that_no_entry_value = that.getNoEntryValue();
		for (int i = values.length; i-- > 0;) {
			if (states[i] == 1) {
				long key = _set[i];
				int that_value = that.get(key);
				int this_value = values[i];
				// A mismatch counts only when neither side is its no-entry value.
				if ((this_value != that_value)
						&& (this_value != this_no_entry_value)
						&& (that_value != that_no_entry_value)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hashcode = 0;
		byte[] states = _states;
		// An order-independent sum over occupied slots.
		for (int i = values.length; i-- > 0;) {
			if (states[i] == 1) {
				hashcode += HashFunctions.hash(_set[i])
						^ HashFunctions.hash(values[i]);
			}
		}
		return hashcode;
	}

	/**
	 * Executes <tt>procedure</tt> for each key in the map.
	 * 
	 * @param procedure
	 *            a <code>TLongIntProcedure</code> value
	 * @return false if the loop over the keys terminated because the procedure
	 *         returned false for some key.
	 */
	public boolean forEach(final TLongIntProcedure procedure) {
		byte[] states = _states;
		long[] __keys = _set;
		int[] _values = values;

		// Visits slots from the end and stops on the first false.
		for (int i = __keys.length; i-- > 0;) {
			if ((states[i] == 1)
					&& (!procedure.execute(__keys[i], _values[i]))) {
				return false;
			}
		}
		return true;
	}

	public int put(long key, int value) {
		return insertAt(key, value, insertKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public int get(long key) {
		final int index = index(key);
		// A missing key returns no_entry_value.
		return index < 0 ? no_entry_value : values[index];
	}

	/** {@inheritDoc} */
	@Override
	protected void rehash(int newCapacity) {
		int oldCapacity = _set.length;
		long oldKeys[] = _set;
		int oldVals[] = values;
		byte oldStates[] = _states;
		// Fresh arrays at the new capacity. Each occupied old slot is reinserted, and removed ones
		// are dropped.
		_set = new long[newCapacity];
		values = new int[newCapacity];
		_states = new byte[newCapacity];

		for (int i = oldCapacity; i-- > 0;) {
			if (oldStates[i] == 1) {
				long o = oldKeys[i];
				int index = insertKey(o);
				values[index] = oldVals[i];
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void removeAt(int index) {
		// Resets the value to no_entry_value before the parent frees the slot.
		values[index] = no_entry_value;
		super.removeAt(index);
	}

	@Override
	protected int setUp(int size) {
		// values is sized to the parent's chosen capacity.
		int newCap = super.setUp(size);
		values = new int[newCap];
		return newCap;
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Layout is a version byte, parent data, the size, then long key/int value pairs.
		// readExternal mirrors this order.
		out.writeByte(0);
		super.writeExternal(out);

		out.writeInt(_size);
		for (int i = _states.length; i-- > 0;) {
			if (_states[i] == 1) {
				out.writeLong(_set[i]);
				out.writeInt(values[i]);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		// VERSION
		in.readByte();

		// The leading version byte has already been read and ignored.
		super.readExternal(in);

		int size = in.readInt();
		setUp(size);
		while (size-- > 0) {
			long key = in.readLong();
			int val = in.readInt();
			put(key, val);
		}
	}

	public int remove(long key) {
		// An absent key returns no_entry_value.
		int prev = no_entry_value;
		int index = index(key);
		if (index >= 0) {
			prev = values[index];
			removeAt(index);
		}
		return prev;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder("{");
		forEach(new TLongIntProcedure() {
			private boolean first = true;

			@Override
			public boolean execute(long key, int value) {
				if (first)
					first = false;
				else
					buf.append(", ");

				buf.append(key);
				buf.append("=");
				buf.append(value);
				return true;
			}
		});
		buf.append("}");
		return buf.toString();
	}
}
