/*
 * Maps int keys to object values on top of Trove's open-addressed int hash: the base class owns
 * the key array _set and the slot states _states, and values is a parallel array indexed by the
 * same slot. Writes go through insertKey to pick a slot, then store into values at that slot, so
 * setUp, rehash and removeAt keep values the same length as _set and in step with it. A state of 1
 * marks an occupied slot, and iteration, hashing, equality and serialization read only those
 * slots.
 */
package app.collect;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TIntHash;
import gnu.trove.impl.Constants;
import gnu.trove.impl.HashFunctions;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public abstract class SnapshotMap extends TIntHash implements TIntObjectMap, Externalizable {
	/** the value data */
    protected transient Object[] values;

    /** the key value that marks a free slot */
    protected int noEntryKey = Constants.DEFAULT_INT_NO_ENTRY_VALUE;

    public SnapshotMap(int eqMask, float loadFactor) {
        super(eqMask, loadFactor);
    }

    /**
     * Reads key and value at the base iterator's current _index in the map's arrays; setValue
     * replaces the value in place without touching the key or slot state.
     */
    class HashObjectMapIterator extends THashPrimitiveIterator implements TIntObjectIterator {
    	
    	private final SnapshotMap map;
    	
		public HashObjectMapIterator(SnapshotMap object) {
			super(object);
	        this.map = object;
		}

		@Override
		public int key() {
			return map._set[_index];
		}

		@Override
		public void advance() {
			moveToNextIndex();
		}

		@Override
		public Object value() {
			return map.values[_index];
		}

		@Override
		public Object setValue(Object val) {
			Object old = value();
			map.values[_index] = val;
			return old;
		}
    }

    /**
     * A negative index -(slot+1) from insertKey means the key was already present, e.g. -4 decodes
     * to slot 3, so the old value is returned. Only new mappings call postInsertHook to consume a
     * free slot.
     */
    private Object insertAt(Object val, int index) {
        Object old = null;
        boolean added = true;
        if (index < 0) {
        	index = -index - 1;
            old = values[index];
            added = false;
        }
        values[index] = val;
        if (added) {
            postInsertHook(consumeFreeSlot);
        }
        return old;
    }

    @Override
    public void clear() {
        super.clear();
        // Resets every slot, not just occupied ones, so no stale value stays referenced after
        // clearing.
        Arrays.fill(_set, 0, _set.length, noEntryKey);
        Arrays.fill(_states, 0, _states.length, (byte) 0);
        Arrays.fill(values, 0, values.length, null);
    }

	public boolean forEach(final TIntObjectProcedure proc) {
		// process the entire backing array even if some of it is not in use
		byte[] states = _states;
		int[] __keys = _set;
		Object[] _values = values;
		for (int i = __keys.length; i-- > 0;) {
			if (states[i] == 1 && !proc.execute(__keys[i], _values[i])) {
				return false;
			}
		}
		return true;
	}

    public Object remove(int key) {
        Object v = null;
        int index = index(key);
        if (index >= 0) {
            v = values[index];
            removeAt(index);
        }
        return v;
    }

    @Override
    public boolean containsKey(int key) {
        return contains(key);
    }

    @Override
    public Object get(int key) {
        int index = index(key);
        // A negative index means the key is absent, so get returns null; a key mapped to null also
        // returns null, and containsKey tells the two apart.
        return index < 0 ? null : values[index];
    }

    public TIntObjectIterator iterator() {
        return new HashObjectMapIterator(this);
    }
    
    private final TIntObjectProcedure putAdapter = new TIntObjectProcedure() {
        @Override
        public boolean execute(int key, Object value) {
            put(key, value);
            return true;
        }
    };

    public Object put(int key, Object val) {
        return insertAt(val, insertKey(key));
    }

    @Override
    protected void rehash(int newCapacity) {
        // A key's slot depends on the capacity, so each occupied old slot is inserted again into
        // the new arrays, and its value moves with it.
        int oldCapacity = _set.length;
        int oldKeys[] = _set;
        Object oldVals[] = values;
        byte oldStates[] = _states;

        _set = new int[newCapacity];
        values = new Object[newCapacity];
        _states = new byte[newCapacity];
        for (int i = oldCapacity; i-- > 0;) {
            if (oldStates[i] == 1) {
                int index = insertKey(oldKeys[i]);
                values[index] = oldVals[i];
            }
        }
    }

    @Override
    protected void removeAt(int index) {
        // Clears the value first so the removed object is no longer referenced, then lets the base
        // class free the slot.
        values[index] = null;
        super.removeAt(index);
    }

    @Override
    public int hashCode() {
        int hashcode = 0;
        byte[] states = _states;
        Object[] _values = values;
        for (int i = _values.length; i-- > 0;) {
            if (states[i] == 1) {
                // Per-entry hashes are summed, so the result does not depend on slot order; a null
                // value contributes 0.
                hashcode += HashFunctions.hash(_set[i]) 
                    ^ (_values[i] == null ? 0 : _values[i].hashCode());
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
    	final StringBuilder buf = new StringBuilder("{");
        forEach(new TIntObjectProcedure() {
            private boolean first = true;

            @Override
            public boolean execute(int key, Object value) {
                if (first) first = false;
                else buf.append(",");

                buf.append(key);
                buf.append("=");
                buf.append(value);
                return true;
            }
        });
        buf.append("}");
        return buf.toString();
    }

    @Override
    protected int setUp(int size) {
        int cnt = super.setUp(size);
        values = new Object[cnt];
        return cnt;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order is a format byte, base state, noEntryKey, the entry count, then each occupied
        // key and value; readExternal reads them back in this order.
        out.writeByte(0);
        super.writeExternal(out);
        out.writeInt(noEntryKey);
        out.writeInt(_size);
        for (int i = _states.length; i-- > 0;) {
            if (_states[i] == 1) {
                out.writeInt(_set[i]);
                out.writeObject(values[i]);
            }
        }
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {

        // VERSION
        in.readByte();

        super.readExternal(in);
        noEntryKey = in.readInt();
        int size = in.readInt();
        // Sizes the arrays for the stored count before the entries are inserted again through put.
        setUp(size);
        while (size-- > 0) {
            put(in.readInt(), in.readObject());
        }
    }
    
    /** equality with another int-to-object map */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TIntObjectMap)) {
            return false;
        }
        TIntObjectMap map = (TIntObjectMap) o;
        if (map.size() != size()) {
            return false;
        }
        try {
            TIntObjectIterator it = iterator();
            while (it.hasNext()) {
                it.advance();
                int key = it.key();
                Object value = it.value();
                // A null value matches only if the other map holds the same key, since get also
                // returns null for a missing key.
                if (value == null) {
                    if (map.get(key) != null || !map.containsKey(key)) {
                        return false;
                    }
                } else {
                    if (!value.equals(map.get(key))) {
                        return false;
                    }
                }
            }
        } catch (ClassCastException ex) {
            // unused
        }
        return true;
    }
}
