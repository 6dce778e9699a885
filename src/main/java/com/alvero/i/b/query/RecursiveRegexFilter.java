/*
 * Selects every object whose class signature fully matches a regular expression or, in recursive
 * mode, whose superclass or extra-index classes match at any depth. Matching class ids are first
 * marked in a temporary marker. Then each object index from 1 up to the object set's capacity is
 * marked when its class id is in that marker. One Matcher is reset for every test, so an instance
 * must not be evaluated from two threads at once.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.PatternUtil;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

public final class RecursiveRegexFilter extends Filter {
  @NotNull
  private final Matcher matcher;
  private final boolean recursive;

  public RecursiveRegexFilter(@NotNull String regex, boolean recursive) {
    if (regex == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.matcher = PatternUtil.compilePattern(regex);
    this.recursive = recursive;
  }

  @NotNull
  public Matcher getMatcher() {
    Matcher matcher2 = this.matcher;
    if (matcher2 == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return matcher2;
  }

  private boolean matchesRecursively(@NotNull HeapSnapshot heapSnapshot, int index) {
    if (heapSnapshot == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ClassInfo classInfo = heapSnapshot.getClassInfo(index);
    if (this.matcher.reset(classInfo.getSignature()).matches()) {
      return true;
    }
    if (!this.recursive) {
      return false;
    }
    int superIndex = classInfo.getSuperIndex();
    // Super index 0 ends the upward walk. There is no visited set, so a class reachable by several
    // paths is tested once per path.
    if (superIndex != 0 && matchesRecursively(heapSnapshot, superIndex)) {
      return true;
    }
    for (int i = 0; i < classInfo.getExtraIndexCount(); i++) {
      if (matchesRecursively(heapSnapshot, classInfo.getExtraIndex(i))) {
        return true;
      }
    }
    return false;
  }

  @Override // com.alvero.i.b.query.Filter
  public ObjectNode evaluate(@NotNull HeapSnapshot heapSnapshot) {
    if (heapSnapshot == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The class-id marker is closed when the try block exits, while the object marker acquired
    // below is returned open to the caller.
    try (ObjectNode matchingObjectSet = heapSnapshot.acquireMarker()) {
      for (int index : heapSnapshot.getClassIds()) {
        if (matchesRecursively(heapSnapshot, index)) {
          matchingObjectSet.mark(index);
        }
      }
      ObjectNode matchingSetParent = heapSnapshot.acquireMarker();
      int count = heapSnapshot.getObjectsSet().getCapacity();
      // Index 0 is never tested.
      for (int i = 1; i < count; i++) {
        if (matchingObjectSet.isSet(heapSnapshot.getClassId(i))) {
          matchingSetParent.mark(i);
        }
      }
      return matchingSetParent;
    }
  }
}
