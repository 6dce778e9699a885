/*
 * Wraps an int index as a value whose equality and hash code depend on the index alone, so it can
 * serve as a map or set key.
 */
package com.alvero.heap.stats;

public final class ObjectIndex {

    private final int myIndex;

    public ObjectIndex(int index) {
        myIndex = index;
    }

    public int getIndex() {
        return myIndex;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ObjectIndex)) {
			return false;
		}
        ObjectIndex other = (ObjectIndex)o;
        return myIndex == other.myIndex;
    }

    @Override
    public int hashCode() {
        return myIndex;
    }
}
