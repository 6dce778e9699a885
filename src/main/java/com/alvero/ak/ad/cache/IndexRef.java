/*
 * Wraps a record position as a HoverResult. create stamps the result with the record's time from
 * the source and attaches an IndexRef under the shared KEY, so consumers can later check with
 * isInRange whether the index still lies within the source's current bounds.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.ad.model.HoverResult;
import com.alvero.util.Assertions;
import com.alvero.snapshot2.RecordSource;

import org.jetbrains.annotations.NotNull;

public final class IndexRef<DataSourceType extends RecordSource> {

  @NotNull public static final HoverResult.DataKey<IndexRef<?>> KEY = new HoverResult.DataKey<IndexRef<?>>();

  @NotNull
  private final DataSourceType source;
  public final int index;

  private IndexRef(@NotNull DataSourceType source, final int index) {
    this.source = source;
    if (index < 0) Assertions.fail();
    this.index = index;
  }

  @NotNull
  public static <DataSourceType extends RecordSource<?>> HoverResult create(@NotNull DataSourceType source, final int index) {
    // A negative index is rejected before getRecordTime is asked for it, and the constructor
    // repeats the same check.
    if (index < 0) Assertions.fail();
    HoverResult result = new HoverResult(source.getRecordTime(index));
    result.put(KEY, new IndexRef<DataSourceType>(source, index));
    return result;
  }

  public boolean isInRange() {
    // Both bounds are inclusive: with first 3 and last 7, index 7 is in range and 8 is not.
    int first = source.getFirstIndex();
    final int last = source.getLastIndex();
    return first <= index && index <= last;
  }

}
