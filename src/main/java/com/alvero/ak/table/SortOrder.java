package com.alvero.ak.table;

/**
 * Sort direction of a tree table column.
 */
public enum SortOrder {
  ASC,
  DESC,
  UNSORTED
}
