package com.alvero.ui;

/**
 * Decides which rows (threads, by id) a view shows.
 */
public abstract class RowFilter {
  public abstract boolean isMatched(int row);
}
