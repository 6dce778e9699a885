package com.alvero.ak.ad.model;

import com.alvero.snapshot2.RecordSource;

import org.jetbrains.annotations.NotNull;

/**
 * The records of a source that a chart shows, by position: each position names a record index
 * and its time. Positions are ordered by time.
 */
public interface RecordColumn<RecordType> {
  @NotNull
  RecordSource<RecordType> getRecords();

  int size();

  int getRecordIndex(int position);

  long getTimestamp(int position);

  void addListener(@NotNull Listener<RecordType> listener);

  void removeListener(@NotNull Listener<RecordType> listener);

  long getMinInterval();

  void setMinInterval(long minInterval);

  interface Listener<RecordType> {
    /**
     * Positions were dropped, so earlier positions name other records now.
     */
    default void onReset(@NotNull RecordColumn<RecordType> column) {
    }

    /**
     * Positions from firstChanged on are new; -1 when the column became empty.
     */
    default void onChanged(@NotNull RecordColumn<RecordType> column, int firstChanged) {
    }
  }
}
