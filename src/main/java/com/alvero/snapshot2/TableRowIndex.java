package com.alvero.snapshot2;

/**
 * Where an event row lives: the table it belongs to and its key.
 */
public final class TableRowIndex {
  public final int tableIndex;
  public final int key;

  public TableRowIndex(int tableIndex, int key) {
    this.tableIndex = tableIndex;
    this.key = key;
  }
}
