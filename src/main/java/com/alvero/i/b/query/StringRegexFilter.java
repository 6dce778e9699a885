/*
 * Selects objects whose generation name fully matches a regular expression, for snapshots that
 * record generations. Each object index from 1 up to the object set's capacity is mapped to its
 * generation. The regex runs once per generation, and its result is kept in a map for later
 * objects of the same generation. Without generations the method calls MathUtil.assertNotReached
 * and, if that returns, returns the marker unfilled.
 */
package com.alvero.i.b.query;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.MathUtil;
import com.alvero.util.PatternUtil;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

public final class StringRegexFilter extends Filter {
  @NotNull
  private final Matcher matcher;

  public StringRegexFilter(@NotNull String str) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.matcher = PatternUtil.compilePattern(str);
  }

  @Override // com.alvero.i.b.query.Filter
  public ObjectNode evaluate(@NotNull HeapSnapshot snapshot) {
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ObjectNode resultSet = snapshot.acquireMarker();
    if (snapshot.hasGenerations()) {
      SnapshotDatabase db = snapshot.getDatabase();
      // caches the match result per generation
      IntKeyedMap<Boolean> gen2str = new IntKeyedMap<>();
      int q = snapshot.getObjectsSet().getCapacity();
      for (int x = 1; x < q; x++) {
        int gen = snapshot.getGenerationOr(x);
        Boolean match = gen2str.get(gen);
        if (match == null) {
          String genName = db.getGenerationName(gen);
          // Example: with three generations across a million objects, the matcher runs three
          // times. matches() requires the whole name to match.
          match = Boolean.valueOf(this.matcher.reset(genName).matches());
          gen2str.put(gen, match);
        }
        if (match.booleanValue()) {
          resultSet.mark(x);
        }
      }
    } else {
      MathUtil.assertNotReached();
    }
    return resultSet;
  }
}
