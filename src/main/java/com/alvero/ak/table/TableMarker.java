package com.alvero.ak.table;

/**
 * Marks rows that always sort after the other rows of a tree table, whatever the sort order.
 */
public interface TableMarker {
}
