package com.alvero.ak.table;

/**
 * Kind of a column's values: TEXT columns sort ascending first, VALUE columns descending.
 */
public enum ColumnType {
  TEXT,
  VALUE
}
