/*
 * Links chosen root objects through the heap's dominator tree: for each root it follows
 * getDominator upward until it reaches 0 or another marked root. On a hit it unmarks the lower
 * root in roots' parent and maps the upper root to it.
 */
package com.alvero.ak.dominator;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.util.CaptureView;

public final class DominatorIndex {
  private final CaptureView dominatorMap;
  private final ObjectNode marked;

  public DominatorIndex(ObjectNode roots, HeapSnapshot heap) {
    marked = roots.getParent();
    dominatorMap = new CaptureView();

    final BitMarkerIterator iterator = roots.iterator();
    while (iterator.advance()) {
      final int index = iterator.getMyValue();
      int curIdx = index;
      // walk up the dominator chain until another root is found
      while ((curIdx = heap.getDominator(curIdx)) != 0) {
        if (roots.isSet(curIdx)) {
          marked.unmark(index);
          // The break keeps only the nearest root above.
          dominatorMap.add(curIdx, index);
          break;
        }
      }
    }
  }

  public CaptureView getDominatorMap() {
    return dominatorMap;
  }

  public ObjectNode getMarked() {
    return marked;
  }
}
